package com.example.relay_apk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.JourneySaveTask;
import app.session.Account;
import app.session.JsonCallback2;
import app.ui4.BindingResult;
import app.ui4.LeaderboardFragment;

/**
 * Attaches button handlers once a dialog is shown, since buttons exist only then. The meaning of
 * dialog, target and extra depends on kind: 0 the pending unbind request of the AIUI binding
 * screen (neutral button), 1 the bike delete confirmation, 2 the custom training duration input,
 * any other value the leaderboard appeal of a run.
 */
public final class DialogShowListener4 implements DialogInterface.OnShowListener {

    public final int kind;
    public final Object dialog;
    public final Object target;
    public final Object extra;

    /**
     * This constructor always uses kind 2: the duration input, its dialog and the listener the
     * chosen minutes go to.
     */
    public DialogShowListener4(androidx.appcompat.app.AlertDialog dialog, EditText target, JourneySaveTask extra) {
        this.kind = 2;
        this.dialog = dialog;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Argument order is target, dialog, extra, unlike the three-argument constructor.
     */
    public DialogShowListener4(Object target, Object dialog, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.dialog = dialog;
        this.extra = extra;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        Object extra = this.extra;
        Object dialog = this.dialog;
        Object target = this.target;
        switch (kind) {
            case 0: {
                AiuiBindingActivity activity = (AiuiBindingActivity) target;
                AlertDialog alertDialog = (AlertDialog) dialog;
                // Kind 0 takes over the neutral button, not the positive one: the request is
                // withdrawn on the binding screen's next reload, which reads the server state.
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                    alertDialog.dismiss();
                    if (!activity.isFinishing() && !activity.isDestroyed()) activity.loadBindings(false);
                });
                return;
            }
            case 1: {
                BikesActivity activity = (BikesActivity) target;
                AlertDialog alertDialog = (AlertDialog) dialog;
                JSONObject bike = (JSONObject) extra;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                    // The delete goes out only for the account the screen belongs to.
                    if (!activity.checkSession()) {
                        alertDialog.dismiss();
                        return;
                    }
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    Account account = activity.account;
                    activity.api.deleteResource("/me/bikes/" + bike.optLong("id"), account.userId, account.token,
                            new JsonCallback2() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    activity.runOnUiThread(() -> {
                                        alertDialog.dismiss();
                                        if (activity.checkSession()) activity.reload();
                                    });
                                }

                                @Override
                                public void onError(String error) {
                                    activity.runOnUiThread(() -> {
                                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                        Toast.makeText(activity, BikesActivity.errorMessage(error), Toast.LENGTH_SHORT).show();
                                    });
                                }
                            });
                });
                return;
            }
            case 2: {
                androidx.appcompat.app.AlertDialog alertDialog = (androidx.appcompat.app.AlertDialog) dialog;
                EditText input = (EditText) target;
                JourneySaveTask listener = (JourneySaveTask) extra;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                    // 1 to 180 whole minutes; anything else keeps the dialog open with an error.
                    int minutes;
                    try {
                        minutes = Integer.parseInt(input.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        minutes = 0;
                    }
                    if (minutes < 1 || minutes > 180) {
                        input.setError(LanguageStrings.localize(LanguageText.app, "请输入 1–180 分钟"));
                        return;
                    }
                    alertDialog.dismiss();
                    listener.onSelected(minutes);
                });
                return;
            }
            default: {
                // In the default kind the `dialog` field holds the run record. The dialog itself
                // is read from fragment.reportDialog.
                LeaderboardFragment fragment = (LeaderboardFragment) target;
                fragment.reportDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ActivityClickHandler(fragment, (BindingResult) dialog, (String) extra, 12));
            }
        }
    }
}
