/*
 * Dispatches taps on the leaderboard screen by mode. Most modes call one fragment method, some
 * only once isReady() holds, and several refetch data for the fragment's current epoch. Mode 7
 * builds a confirmation dialog for joining or leaving the public leaderboard, choosing its texts
 * from publicStatus. It wires in a show listener that carries the revision, the session and the
 * chosen direction. Mode 1 builds a sheet listing records left out of the ranking. Its close
 * button is another instance of this class in mode 2, which dismisses the sheet stored in
 * pendingDialog.
 */
package app.ui4;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.device.DialogDismissListener;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.ui.dialog.DialogBuilder;
import compat.ColorResolver;
import com.example.relay_apk.ui.LoginActivity;
import sheet.SheetDialog;

public final class SheetClickListener implements View.OnClickListener
{

    public final LeaderboardFragment owner;

    public final int mode;

    public SheetClickListener(LeaderboardFragment owner, int mode)
    {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        switch (mode)
        {
            default:
            {
                // Needs a ready fragment, then reloads the ranking and fetches the public region
                // in that order.
                LeaderboardFragment fragment = owner;
                if (fragment.isReady())
                {
                    fragment.reloadRanking();
                    fragment.fetchPublicRegion();
                }
                break;
            }

            case 2:
            {
                androidx.appcompat.app.F_2 dialog = owner.pendingDialog;
                // Null when no sheet has been opened yet, in which case the tap does nothing.
                if (dialog != null)
                    dialog.dismiss();
                break;
            }

            case 10:
                owner.confirmRegionChange(null);
                break;

            case 3:
            {
                LeaderboardFragment fragment = owner;
                // Modes 3 and 6 both refetch the exclusions for the current epoch.
                fragment.fetchExclusions(fragment.epoch);
                break;
            }

            case 6:
            {
                LeaderboardFragment fragment = owner;
                fragment.fetchExclusions(fragment.epoch);
                break;
            }

            case 4:
            {
                LeaderboardFragment fragment = owner;
                // Refetches the run ranking for the current epoch.
                fragment.fetchRunRanking(fragment.epoch);
                break;
            }

            case 5:
            {
                LeaderboardFragment fragment = owner;
                if (fragment.isReady())
                    fragment.reloadRanking();
                break;
            }

            case 7:
            {
                LeaderboardFragment fragment = owner;
                if (!fragment.isReady())
                    return;
                Boolean publicStatus = fragment.publicStatus;
                // Does nothing until the public status is known and while the busy or loading flag
                // is set, so taps during a pending request open no dialog.
                if (publicStatus == null || fragment.busy || fragment.loading)
                    return;
                Account session = fragment.session;
                int revision = fragment.revision;
                boolean joined = publicStatus.booleanValue();
                // The dialog offers the opposite of the current state: when joined is true, it
                // asks whether to leave.
                boolean joining = !joined;
                androidx.appcompat.app.AlertDialog menuDialog = fragment.menuDialog;
                // Dismisses any earlier menu dialog so that menuDialog refers to only one open
                // dialog.
                if (menuDialog != null)
                    menuDialog.dismiss();
                DialogBuilder builder = new DialogBuilder(fragment.O());
                String title;
                if (joining)
                    title = LanguageStrings.localize(LanguageText.app, "\u53c2\u4e0e\u516c\u5f00\u699c\u5355\uff1f");
                else
                    title = LanguageStrings.localize(LanguageText.app, "\u9000\u51fa\u516c\u5f00\u699c\u5355\uff1f");
                ((androidx.appcompat.app.e_2) builder.params).d = title;
                ((androidx.appcompat.app.e_2) builder.params).f = joining ? LanguageStrings.localize(LanguageText.app, "\u786e\u8ba4\u540e\uff0c\u5176\u4ed6\u7528\u6237\u53ef\u5728\u516c\u5f00\u699c\u5355\u770b\u5230\u4f60\u7684\u6635\u79f0\u3001\u5934\u50cf\u548c\u7b26\u5408\u89c4\u5219\u7684\u8fd0\u52a8\u6210\u7ee9\u3002\u4e0d\u4f1a\u81ea\u52a8\u8bbe\u7f6e\u53c2\u699c\u5730\u533a\u3001\u5206\u4eabGPS\u6216\u4fee\u6539\u4e2a\u4eba\u57ce\u5e02\u3002\u4f60\u53ef\u968f\u65f6\u9000\u51fa\u3002") : LanguageStrings.localize(LanguageText.app, "\u786e\u8ba4\u540e\uff0c\u4f60\u7684\u6210\u7ee9\u5c06\u4e0d\u518d\u51fa\u73b0\u5728\u516c\u5f00\u699c\u5355\u3002\u4e0d\u4f1a\u5220\u9664\u8fd0\u52a8\u8bb0\u5f55\uff0c\u4e5f\u4e0d\u4f1a\u6e05\u9664\u4f60\u8bbe\u7f6e\u7684\u53c2\u699c\u5730\u533a\u6216\u6539\u53d8GPS\u8bbe\u7f6e\u3002");
                builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
                // The positive button gets a null listener here; ConfirmOnShowListener receives
                // the dialog, revision, session and both flags when the dialog is shown.
                builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, joining ? "\u786e\u8ba4\u53c2\u4e0e" : "\u786e\u8ba4\u9000\u51fa"), null);
                androidx.appcompat.app.i dialog = builder.buildDialog();
                fragment.menuDialog = dialog;
                dialog.setOnDismissListener(new DismissListener(fragment, dialog, 0));
                dialog.setOnShowListener(new ConfirmOnShowListener(revision, dialog, session, fragment, joined, joining));
                dialog.show();
                break;
            }

            case 0:
            {
                androidx.fragment.app.u_2 host = owner;
                host.S(new Intent(host.O(), LoginActivity.class));
                break;
            }

            case 9:
                // Opens the province picker with the key "city" and the flag true.
                owner.showProvincePicker("city", true);
                break;

            case 8:
            {
                LeaderboardFragment fragment = owner;
                if (fragment.isReady())
                    fragment.fetchPublicRegion();
                break;
            }

            case 1:
            {
                LeaderboardFragment fragment = owner;
                if (!fragment.isReady())
                    return;
                LinearLayout wrapper = new LinearLayout(fragment.O());
                // Orientation 1 is vertical, so the title, the scroll area and the button stack
                // top to bottom.
                wrapper.setOrientation(1);
                wrapper.setBackgroundColor(ColorResolver.resolve(fragment.O(), 2131034160));
                // The bottom padding of 68dp is much larger than the 18dp at the top, leaving
                // extra space under the close button.
                wrapper.setPadding(fragment.dp(16), fragment.dp(18), fragment.dp(16), fragment.dp(68));
                wrapper.addView(fragment.createText(18, 2131034925, LanguageStrings.localize(LanguageText.app, "\u672a\u8ba1\u5165\u699c\u5355\u7684\u8bb0\u5f55")));
                ScrollView scroll = new ScrollView(fragment.O());
                // A new record list is created on each open and stored on the fragment before
                // renderExclusions is called.
                fragment.recordList = new LinearLayout(fragment.O());
                fragment.recordList.setId(2131231572);
                fragment.recordList.setOrientation(1);
                scroll.addView(fragment.recordList);
                // Full width, zero height and weight 1 let the scroll area take whatever height
                // the title and button leave.
                wrapper.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));
                TextView closeButton = fragment.createText(14, 2131034925, LanguageStrings.localize(LanguageText.app, "\u77e5\u9053\u4e86"));
                // Gravity 17 centres the label both ways.
                closeButton.setGravity(17);
                closeButton.setMinHeight(fragment.dp(48));
                closeButton.setBackgroundResource(2131165357);
                closeButton.setPadding(fragment.dp(8), fragment.dp(10), fragment.dp(8), fragment.dp(10));
                closeButton.setOnClickListener(new SheetClickListener(fragment, 2));
                LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(-1, -2);
                closeLp.topMargin = fragment.dp(12);
                wrapper.addView(closeButton, closeLp);
                fragment.pendingDialog = new SheetDialog(fragment.O());
                fragment.pendingDialog.setContentView(wrapper);
                // Attaches a DialogDismissListener in mode 1 for when the sheet closes.
                fragment.pendingDialog.setOnDismissListener(new DialogDismissListener(1, fragment));
                // Rendering runs before show(), so the list is filled when the sheet first
                // appears.
                fragment.renderExclusions();
                fragment.pendingDialog.show();
                // cap the sheet at 80% of the screen height
                ViewGroup.LayoutParams wrapperLp = wrapper.getLayoutParams();
                // If the wrapper has no layout params, the height is left unchanged.
                if (wrapperLp != null)
                {
                    // For example, a 2000-pixel-tall screen gives 1600 at 80%; 720dp at a density
                    // of 3 is 2160, so the sheet height is 1600.
                    wrapperLp.height = Math.min((int)((float)fragment.p().getDisplayMetrics().heightPixels * 0.8F), fragment.dp(720));
                    wrapper.setLayoutParams(wrapperLp);
                }
                break;
            }
        }
    }
}
