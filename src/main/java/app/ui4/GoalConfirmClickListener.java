/*
 * Handles the dialog's positive button, which either builds and saves a daily goal or adds a water
 * amount. It first asks the presenter whether the captured time and account are still current, and
 * a stale dialog is just dismissed. Errors while parsing or saving are written to the status view
 * and leave the dialog open so the user can correct the input.
 */
package app.ui4;

import androidx.appcompat.app.AlertDialog;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.map.RecordSupport;
import app.session.Account;

public final class GoalConfirmClickListener implements android.view.View.OnClickListener {
    public final WaterLogFragment presenter;

    public final Account account;
    public final long time;
    public final AlertDialog dialog;
    public final boolean goalMode;
    public final org.json.JSONObject[] values;
    public final android.widget.EditText input;
    public final android.widget.TextView status;

    public GoalConfirmClickListener(long time, android.widget.EditText input, android.widget.TextView status, AlertDialog dialog, Account account, WaterLogFragment presenter, boolean goalMode, org.json.JSONObject[] values) {
        this.presenter = presenter;
        this.account = account;
        this.time = time;
        this.dialog = dialog;
        this.goalMode = goalMode;
        this.values = values;
        this.input = input;
        this.status = status;
    }

    @Override
    public final void onClick(android.view.View view) {
        if (!presenter.isCurrent(time, account)) {
            dialog.dismiss();
            return;
        }
        try {
            if (goalMode) {
                // values[0] holds the built goal payload, shared with the save listener. Each tap
                // builds it anew from the input, so a retry after a failed save sends what is
                // entered now.
                String value = input.getText().toString();
                // The text is parsed with bounds 250 and 6000, and any exception it throws goes to
                // the catch below.
                values[0] = new org.json.JSONObject().put("goal_ml", value == null ? org.json.JSONObject.NULL : RecordSupport.parseBoundedInt(250, 6000, value, "\u6bcf\u65e5\u76ee\u6807"));
                presenter.saveGoal(values[0], account, time, dialog, input, status);
                return;
            }
            // The amount is parsed with bounds 1 and 5000 before the pending check, so bad input
            // is reported even while an earlier entry waits.
            int ml = RecordSupport.parseBoundedInt(1, 5000, input.getText().toString(), "\u996e\u6c34\u91cf");
            // While an earlier entry is still pending, the dialog stays open and shows a message
            // instead of adding a second entry.
            if (presenter.pendingWater != null) {
                status.setText(LanguageStrings.localize(LanguageText.app, "\u8bf7\u5148\u91cd\u8bd5\u4e0a\u4e00\u6761\u8bb0\u5f55"));
                return;
            }
            dialog.dismiss();
            presenter.addWater(ml);
        } catch (Exception exception) {
            // Any exception, including one from parsing or from JSONObject.put, becomes the status
            // text, and the dialog is not dismissed.
            status.setText(exception.getMessage());
        }
    }
}
