package app.ui4;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;

import org.json.JSONObject;

/**
 * Wires the buttons of the water amount dialog once it shows. Save checks the number (a goal
 * 250–6000 ml, a drink 1–5000 ml) and keeps the dialog open with a hint when it is out of range;
 * in goal mode the neutral button goes back to the estimated goal.
 */
public final class AmountDialogShowListener implements DialogInterface.OnShowListener {
    public final long seq;
    public final EditText input;
    public final TextView status;
    public final AlertDialog dialog;
    public final Account snapshot;
    public final WaterLogFragment fragment;
    public final boolean goalMode;
    public final JSONObject[] payload;

    public AmountDialogShowListener(long seq, EditText input, TextView status, AlertDialog dialog, Account snapshot,
                                    WaterLogFragment fragment, boolean goalMode, JSONObject[] payload) {
        this.seq = seq;
        this.input = input;
        this.status = status;
        this.dialog = dialog;
        this.snapshot = snapshot;
        this.fragment = fragment;
        this.goalMode = goalMode;
        this.payload = payload;
    }

    @Override
    public void onShow(DialogInterface ignored) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int ml;
            try {
                ml = Integer.parseInt(input.getText().toString().trim());
            } catch (NumberFormatException e) {
                ml = -1;
            }
            int min = goalMode ? 250 : 1;
            int max = goalMode ? 6000 : 5000;
            if (ml < min || ml > max) {
                status.setText(LanguageStrings.localize(LanguageText.app, "请输入 ") + min + "–" + max + " ml");
                return;
            }
            if (!goalMode) {
                dialog.dismiss();
                fragment.addWater(ml);
                return;
            }
            try {
                payload[0] = new JSONObject().put("goal_ml", ml).put("goal_source", "manual");
            } catch (Exception e) {
                return;
            }
            fragment.saveGoal(payload[0], snapshot, seq, dialog, input, status);
        });
        if (goalMode) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                try {
                    payload[0] = new JSONObject().put("goal_ml", 2000).put("goal_source", "estimate");
                } catch (Exception e) {
                    return;
                }
                fragment.saveGoal(payload[0], snapshot, seq, dialog, input, status);
            });
        }
    }
}
