/*
 * Wires the dialog's buttons once it is shown. The positive button gets a
 * GoalConfirmClickListener, and in goal mode the neutral button gets a GoalSaveClickListener. Both
 * are given the same values array, input and status views.
 */
package app.ui4;

import androidx.appcompat.app.AlertDialog;
import app.session.Account;

public final class GoalDialogShowListener implements android.content.DialogInterface.OnShowListener {
    public final WaterLogFragment presenter;
    public final AlertDialog dialog;

    public final Account account;
    public final long time;
    public final boolean goalMode;
    public final org.json.JSONObject[] values;
    public final android.widget.EditText input;
    public final android.widget.TextView status;

    public GoalDialogShowListener(long time, android.widget.EditText input, android.widget.TextView status, AlertDialog dialog, Account account, WaterLogFragment presenter, boolean goalMode, org.json.JSONObject[] values) {
        this.presenter = presenter;
        this.dialog = dialog;
        this.account = account;
        this.time = time;
        this.goalMode = goalMode;
        this.values = values;
        this.input = input;
        this.status = status;
    }

    @Override
    public final void onShow(android.content.DialogInterface dialogInterface) {
        // AlertDialog creates its buttons only when shown, so they are looked up here. Setting a
        // listener directly on a button replaces the dialog's auto-dismiss, which lets the
        // handlers decide when to close it.
        android.widget.Button confirm = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        confirm.setOnClickListener(new GoalConfirmClickListener(time, input, status, dialog, account, presenter, goalMode, values));
        if (goalMode) dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new GoalSaveClickListener(presenter, account, time, dialog, values, input, status));
    }
}
