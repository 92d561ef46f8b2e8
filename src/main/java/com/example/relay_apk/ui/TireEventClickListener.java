/*
 * Saves a tire record for one bike when the form's save button is tapped. Each tap checks the
 * session, then builds a pressure record from the form fields and keeps it in tireEvents[0]. It
 * marks the dialog busy, shows a saving message and posts the record to the bike's tire-events
 * endpoint. A Dispatcher carrying the activity, dialog, bike and message view is handed to the
 * request to deal with its outcome.
 */
package com.example.relay_apk.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.push.retry.Dispatcher;
import app.vehicle.VehicleCodec;

public final class TireEventClickListener implements View.OnClickListener {
    public final androidx.appcompat.app.AlertDialog progressDialog;
    public final BikesActivity activity;
    public final Spinner positionSpinner;
    public final Spinner unitSpinner;
    public final LinearLayout formLayout;
    public final EditText treadInput;
    public final EditText pressureInput;
    public final Spinner axleSpinner;
    public final EditText notesInput;
    public final EditText odometerInput;
    /**
     * A one-element holder shared with whoever created the listener; only slot 0 is read and
     * written, so the array must have length one or more.
     */
    public final JSONObject[] tireEvents;
    public final Spinner sideSpinner;
    public final TextView errorText;
    public final JSONObject bike;

    public TireEventClickListener(
        EditText treadInput,
        EditText pressureInput,
        EditText notesInput,
        EditText odometerInput,
        LinearLayout formLayout,
        Spinner positionSpinner,
        Spinner unitSpinner,
        Spinner axleSpinner,
        Spinner sideSpinner,
        TextView errorText,
        androidx.appcompat.app.AlertDialog progressDialog,
        BikesActivity activity,
        JSONObject bike,
        JSONObject[] tireEvents
    ) {
        this.activity = activity;
        this.tireEvents = tireEvents;
        this.positionSpinner = positionSpinner;
        this.unitSpinner = unitSpinner;
        this.treadInput = treadInput;
        this.pressureInput = pressureInput;
        this.axleSpinner = axleSpinner;
        this.sideSpinner = sideSpinner;
        this.notesInput = notesInput;
        this.odometerInput = odometerInput;
        this.errorText = errorText;
        this.progressDialog = progressDialog;
        this.formLayout = formLayout;
        this.bike = bike;
    }

    @Override
    public final void onClick(View view) {
        BikesActivity activity = this.activity;
        JSONObject[] tireEvents = this.tireEvents;
        Spinner positionSpinner = this.positionSpinner;
        Spinner unitSpinner = this.unitSpinner;
        EditText treadInput = this.treadInput;
        EditText pressureInput = this.pressureInput;
        Spinner axleSpinner = this.axleSpinner;
        Spinner sideSpinner = this.sideSpinner;
        EditText notesInput = this.notesInput;
        EditText odometerInput = this.odometerInput;
        TextView errorText = this.errorText;
        androidx.appcompat.app.AlertDialog progressDialog = this.progressDialog;
        LinearLayout formLayout = this.formLayout;
        JSONObject bike = this.bike;
        // If checkSession returns false, nothing is built or sent.
        if (!activity.checkSession()) {
            return;
        }
        // The record built on an earlier tap is reused, so a retry keeps the same id and time.
        JSONObject payload = tireEvents[0];
        if (payload == null) {
            try {
                // Spinner positions index straight into recordKinds and conditions, so each
                // spinner's item order must match those arrays; both axle and side use conditions.
                // Unit position 0 gives "psi" and any other gives "bar". Text fields are trimmed.
                payload = tireEvents[0] = VehicleCodec.toPressureRecordJson(
                    UUID.randomUUID().toString(),
                    Instant.now(),
                    VehicleCodec.recordKinds[positionSpinner.getSelectedItemPosition()],
                    unitSpinner.getSelectedItemPosition() == 0 ? "psi" : "bar",
                    treadInput.getText().toString().trim(),
                    pressureInput.getText().toString().trim(),
                    VehicleCodec.conditions[axleSpinner.getSelectedItemPosition()],
                    VehicleCodec.conditions[sideSpinner.getSelectedItemPosition()],
                    notesInput.getText().toString().trim(),
                    odometerInput.getText().toString().trim()
                );
            } catch (IllegalArgumentException | JSONException problem) {
                // A failed build leaves slot 0 null, so the next tap rebuilds the record from the
                // edited fields.
                errorText.setText(problem.getMessage());
                return;
            }
        }
        // The dialog is set busy before the request starts and is not cleared here.
        BikesActivity.setDialogBusy(progressDialog, formLayout, true);
        errorText.setText(
                LanguageStrings.localize(LanguageText.app, "正在保存车胎记录…")
        );
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.activity = activity;
        dispatcher.dialog = progressDialog;
        dispatcher.bike = bike;
        dispatcher.messageText = errorText;
        // For a bike whose id is 42, the path is "/me/bikes/42/tire-events"; optLong gives 0 when
        // id is missing, which yields "/me/bikes/0/tire-events".
        activity.api.postToSession(
            "/me/bikes/" + bike.optLong("id") + "/tire-events",
            payload,
            activity.session.ownerId,
            activity.session.token,
            dispatcher
        );
    }
}
