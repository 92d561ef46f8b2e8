/*
 * Handles the goal dialog button that sends goal_ml as JSON null through
 * WaterLogFragment.saveGoal. It does this only if the dialog's day and account are still the
 * fragment's current ones; otherwise it just dismisses the dialog.
 */
package app.ui4;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;

import org.json.JSONObject;

public final class GoalSaveClickListener implements View.OnClickListener {
    public final WaterLogFragment host;
    public final Account goalRequest;
    public final long dayId;
    public final androidx.appcompat.app.AlertDialog dialog;
    /**
     * A one-element array. The payload is stored in slot 0 and saveGoal is given what is read back
     * from there.
     */
    public final JSONObject[] payloadHolder;
    public final EditText input;
    public final TextView errorView;
    public GoalSaveClickListener(WaterLogFragment host, Account goalRequest, long dayId, androidx.appcompat.app.AlertDialog dialog, JSONObject[] payloadHolder, EditText input, TextView errorView) {
        this.host = host;
        this.goalRequest = goalRequest;
        this.dayId = dayId;
        this.dialog = dialog;
        this.payloadHolder = payloadHolder;
        this.input = input;
        this.errorView = errorView;
    }
    @Override
    public void onClick(View v) {
        // If dayId or goalRequest no longer matches the fragment, nothing is saved and the dialog
        // simply closes.
        if (!host.isCurrent(dayId, goalRequest)) {
            dialog.dismiss();
        } else {
            try {
                // The estimated goal is restored by saving the goal as JSON null, whatever an
                // earlier tap left in the shared holder.
                payloadHolder[0] = new JSONObject().put("goal_ml", JSONObject.NULL);

                host.saveGoal(payloadHolder[0], goalRequest, dayId, dialog, input, errorView);
            } catch (Exception ex) {
                errorView.setText(LanguageStrings.localize(LanguageText.app, "\u65e0\u6cd5\u66f4\u65b0\u76ee\u6807"));
            }
        }
    }

}
