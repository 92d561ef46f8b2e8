/*
 * Saves the bike form when tapped. It trims each text field and builds a vehicle JSON body with
 * VehicleCodec. It then sends the body through the activity's api client with the session owner id
 * and token: a POST to /me/bikes when there is no existing bike, otherwise a PATCH to that bike's
 * id path. A codec rejection is shown in statusText and nothing is sent. Otherwise the form is
 * marked busy and one RideProgressRenderer receives the reply for either request.
 */
package com.example.relay_apk.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.vehicle.VehicleCodec;

public final class BikeSaveListener implements View.OnClickListener {
    public final BikesActivity activity;
    public final EditText nameInput;
    public final EditText brandInput;
    public final EditText modelInput;
    public final EditText serialInput;
    public final EditText notesInput;
    public final LinearLayout formLayout;
    public final Spinner typeSpinner;
    public final TextView statusText;
    public final androidx.appcompat.app.i progressDialog;
    /**
     * Null means a new bike is being created; otherwise it holds the bike being edited, and its id
     * chooses the PATCH path.
     */
    public final JSONObject existingBike;

    public BikeSaveListener(EditText name, EditText brand, EditText model, EditText serial, EditText notes, LinearLayout form, Spinner type, TextView status, androidx.appcompat.app.i progressDialog, BikesActivity activity, JSONObject existingBike) {
        this.activity = activity;
        this.nameInput = name;
        this.brandInput = brand;
        this.modelInput = model;
        this.serialInput = serial;
        this.typeSpinner = type;
        this.notesInput = notes;
        this.statusText = status;
        this.progressDialog = progressDialog;
        this.formLayout = form;
        this.existingBike = existingBike;
    }

    @Override public final void onClick(View view) {
        BikesActivity a = this.activity;
        EditText nameInput = this.nameInput;
        EditText brandInput = this.brandInput;
        EditText modelInput = this.modelInput;
        EditText serialInput = this.serialInput;
        Spinner typeSpinner = this.typeSpinner;
        EditText notesInput = this.notesInput;
        TextView statusText = this.statusText;
        androidx.appcompat.app.i progressDialog = this.progressDialog;
        LinearLayout formLayout = this.formLayout;
        JSONObject base = this.existingBike;
        String[] statuses = BikesActivity.STATUS_LABELS;
        // The whole save runs only when checkSession returns true; otherwise the tap does nothing.
        if (a.checkSession()) {
            JSONObject body;
            try {
                // The spinner position indexes VehicleCodec.statuses directly, so the spinner's
                // items must stay in the same order as that array.
                body = VehicleCodec.toVehicleJson(nameInput.getText().toString().trim(), brandInput.getText().toString().trim(), modelInput.getText().toString().trim(), serialInput.getText().toString().trim(), VehicleCodec.statuses[typeSpinner.getSelectedItemPosition()], notesInput.getText().toString().trim());
            }
            catch (IllegalArgumentException | JSONException e) {
                // The exception message goes straight to statusText. Returning here leaves the
                // form untouched because busy state has not been set yet.
                statusText.setText(e.getMessage());
                return;
            }
            // Busy state is applied only after the body is built, so a validation failure never
            // leaves the form locked.
            BikesActivity.setDialogBusy(progressDialog, formLayout, true);
            String isBlank = LanguageStrings.localize(LanguageText.app, "\u6b63\u5728\u4fdd\u5b58\u2026");
            statusText.setText(isBlank);
            // The same callback serves both create and update; it receives base, which is null on
            // create.
            RideProgressRenderer cb = new RideProgressRenderer(a, progressDialog, formLayout, statusText, base);
            if (base == null) {
                a.api.postToSession("/me/bikes", body, a.session.ownerId, a.session.token, cb);
            } else {
                // optLong gives 0 when the bike has no id, producing /me/bikes/0; an id of 42
                // gives /me/bikes/42.
                String path = "/me/bikes/" + base.optLong("id");
                a.api.patchWithOwner(path, body, a.session.ownerId, a.session.token, cb);
            }
        }
    }
}
