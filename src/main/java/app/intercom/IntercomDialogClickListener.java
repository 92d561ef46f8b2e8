/*
 * Handles dialog button presses for several screens, each kind casting the held object to its own
 * host type. Kind 0 leaves the intercom room. The other kinds open a profile screen, run a task,
 * store a feedback category, or dismiss an update prompt.
 */
package app.intercom;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.example.relay_apk.intercom.IntercomActivity;
import com.example.relay_apk.ui.WeeklyReportActivity;

import app.session.Account;
import app.session.CoachApiClient;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.lock.DialogState;
import app.lock.UpdatePromptManager;
import app.relay.Utils;
import app.ui4.ProfileFragment;
import app.ui4.TicketFragment;
import app.ui4.RunDataUtils;

/** 各弹窗按钮的点击处理，按 kind 分支。 */
public final class IntercomDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object activity;

    public IntercomDialogClickListener(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                // 确认离开房间
                IntercomActivity a = (IntercomActivity) activity;
                // Ignored if the session ended or the room was already cleared, so a second press
                // does nothing.
                if (!a.isSessionActive() || a.getRoomId() == null) return;
                a.resetSession();
                // The room id is read before setRoomId(null) below, because the delete path still
                // needs it.
                String rid = a.getRoomId();
                // Advancing the floor sequence makes every callback made with the old value stale,
                // while the delete callback is given the new value.
                final long ep = a.getFloorSeq() + 1;
                a.setFloorSeq(ep);
                // The room is let go here, so the leave dialog cannot reopen while the delete is
                // pending.
                a.setRouteDraft(null);
                a.setRoomId(null);
                a.updateControls();
                a.getStatusView().setText(LanguageText.localize(LanguageStrings.app, "正在离开房间…"));
                CoachApiClient client = a.getApiClient();
                String path = "/intercom/rooms/" + rid + "/members/me";
                Account account = a.getAccount();
                // The reply comes back to IntercomCallback kind 3, tagged with the new epoch.
                client.deleteResource(path, account.userId, account.token, new IntercomCallback(a, ep, 3));
                return;
            }
            case 1: {
                ProfileFragment f = (ProfileFragment) activity;
                // Item 0 opens the plan sub-screen, and any other index opens the weekly report.
                if (which == 0) {
                    f.openSubScreen("plan");
                } else {
                    f.S(new Intent(f.O(), WeeklyReportActivity.class));
                }
                return;
            }
            case 2:
                ((Runnable) activity).run();
                return;
            case 3: {
                TicketFragment f = (TicketFragment) activity;
                // The raw index is stored, but the label index is clamped to 0..4: which = 6 shows
                // label 4, and -1 shows label 0.
                f.category = which;
                TextView categoryView = f.categoryView;
                int category = f.category;
                categoryView.setText(RunDataUtils.FEEDBACK_LABELS[Math.max(0, Math.min(category, 4))] + "  ▾");
                dialog.dismiss();
                return;
            }
            default: {
                UpdatePromptManager manager = (UpdatePromptManager) activity;
                DialogState s = manager.state;
                // The three flags are reset together under the state lock. The dialog reference is
                // cleared afterwards, outside that lock.
                synchronized (s) {
                    s.dismissed = true;
                    s.pendingUpdate = null;
                    s.shown = false;
                }
                manager.dialog = null;
                return;
            }
        }
    }
}
