/*
 * Dispatches settings taps by an action code fixed at construction. Most codes open another
 * activity or dialog. Code 3 builds a delete confirmation, code 9 chooses binding or login by
 * session state, and code 10 starts a cloud export request. Codes above 11 fall to the default,
 * which opens the system document picker so the result comes back with request code 4102.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.account.AccountActions;
import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.TrainingPlanUtils;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;

public final class SettingsClickHandler implements View.OnClickListener {
    public final int action;
    public final SettingsActivity activity;

    public SettingsClickHandler(SettingsActivity act, int ac) {
        this.action = ac;
        this.activity = act;
    }

    @Override public final void onClick(View v) {
        switch (action) {
            case 0: {
                // Codes 0 and 11 open the same scope dialog, with true here and false for 11.
                activity.showScopeDialog(true);
                break;
            }
            case 1: {
                activity.startActivity(new Intent(activity, AnalyticsPrivacyActivity.class));
                break;
            }
            case 2: {
                activity.startActivity(new Intent(activity, LanguageSettingsActivity145.class));
                break;
            }
            case 3: {
                DialogBuilder builder = new DialogBuilder(activity);
                // Title, message and both button labels all pass through LanguageStrings.localize.
                String title = LanguageStrings.localize(LanguageText.app, "\u9500\u6237");
                ((androidx.appcompat.app.e_2) builder.target).d = title;
                String message = LanguageStrings.localize(LanguageText.app, "\u6c38\u4e45\u5220\u9664\u4f60\u7684\u8d26\u53f7\u548c\u6240\u6709\u8dd1\u6b65\u6570\u636e\u3002\n\n\u6b64\u64cd\u4f5c\u4e0d\u53ef\u64a4\u9500\u3002");
                ((androidx.appcompat.app.e_2) builder.target).f = message;
                String cancelLabel = LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88");
                builder.setNegativeButton(cancelLabel, null);
                String confirmLabel = LanguageStrings.localize(LanguageText.app, "\u786e\u8ba4\u5220\u9664");
                // Only the positive button acts, through SettingsDialogClickListener with code 0;
                // the negative button has no listener.
                builder.setPositiveButton(confirmLabel, new SettingsDialogClickListener(activity, 0));
                builder.show();
                break;
            }
            case 4: {
                Intent intent = new Intent(activity, SubScreenActivity.class);
                intent.putExtra("screen", "about");
                activity.startActivity(intent);
                break;
            }
            case 5: {
                // Ignored unless the activity is active and still alive, so a late tap during
                // teardown opens nothing.
                if (!activity.active || activity.isFinishing() || activity.isDestroyed()) break;
                Intent intent = new Intent(activity, SportsPlatformsActivity.class).putExtra("private_everme_memory_only", true);
                // Without an account the screen still opens, just without the owner, authority
                // hash and epoch extras; the token travels only as its SHA-256 hex.
                Account account = Account.fromSession(new SessionManager(activity));
                if (account != null) {
                    intent.putExtra("fpsr.fit.owner", account.ownerId).putExtra("fpsr.fit.login_authority", TrainingPlanUtils.sha256Hex(account.token)).putExtra("private_everme_memory_epoch", account.epoch);
                }
                activity.startActivity(intent);
                break;
            }
            case 6: {
                AccountActions.perform(activity);
                break;
            }
            case 7: {
                activity.finish();
                break;
            }
            case 8: {
                Intent intent = new Intent(activity, SubScreenActivity.class);
                intent.putExtra("screen", "devices");
                activity.startActivity(intent);
                break;
            }
            case 9: {
                SessionManager session = new SessionManager(activity);
                // Only a non-guest, logged-in session goes straight to binding; otherwise login
                // opens with a flag asking for binding afterwards.
                if (!session.isGuest() && session.isLoggedIn()) {
                    activity.startActivity(new Intent(activity, AiuiBindingActivity.class));
                    break;
                }
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("open_aiui_binding_after_login", true);
                activity.startActivity(intent);
                break;
            }
            case 10: {
                // busy blocks a second export, and it is set before the request so repeated taps
                // are ignored.
                if (activity.busy) break;
                Account account = Account.fromSession(new SessionManager(activity));
                if (account == null) {
                    // With no account, showError receives an IllegalStateException, busy stays
                    // false, and no request is sent.
                    activity.showError(new IllegalStateException("\u767b\u5f55\u8d26\u53f7\u540e\u53ef\u5bfc\u51fa\u4e91\u7aef\u6570\u636e\uff1b\u6e38\u5ba2\u8bf7\u4f7f\u7528\u672c\u673a\u5907\u4efd"));
                    break;
                }
                activity.busy = true;
                String loadingText = LanguageStrings.localize(LanguageText.app, "\u6b63\u5728\u8bfb\u53d6\u4e91\u7aef\u6570\u636e\u2026");
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(activity, loadingText, 0).show();
                // The export request carries the same owner id and token as the account checked
                // above.
                CoachApiClient.getInstance(new SessionManager(activity)).getWithOwner("/me/export", account.ownerId, account.token, new androidx.appcompat.app.u_2(activity, 11, account));
                break;
            }
            case 11: {
                activity.showScopeDialog(false);
                break;
            }
            default: {
                // The picker opens only when not busy and ensureLoggedIn returns true. It accepts
                // any MIME type but only openable documents.
                if (activity.busy || !activity.ensureLoggedIn()) break;
                activity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*").addCategory("android.intent.category.OPENABLE"), 4102);
            }
        }
    }
}
