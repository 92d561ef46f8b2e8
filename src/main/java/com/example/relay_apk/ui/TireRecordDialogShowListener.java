/*
 * Gives the tyre record form a save button that does not close the dialog by itself. Once the
 * dialog is shown, the positive button's click handling is replaced with a TireEventClickListener.
 * Every view, the dialog, the activity, the bike and the record holder are passed on to that
 * listener unchanged.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

/**
 * Once the tyre record form is shown, its save button is taken over by TireEventClickListener, so
 * a failed save leaves the form open for a retry with the same record.
 */
public final class TireRecordDialogShowListener implements DialogInterface.OnShowListener {
    public final EditText frontPressure;
    public final EditText rearPressure;
    public final EditText mileage;
    public final EditText notes;
    public final LinearLayout form;
    public final Spinner kind;
    public final Spinner unit;
    public final Spinner frontCondition;
    public final Spinner rearCondition;
    public final TextView message;
    public final AlertDialog dialog;
    public final BikesActivity activity;
    public final JSONObject bike;
    /**
     * An array, not a plain object, so whatever the click listener stores in it is seen by every
     * holder of the same array.
     */
    public final JSONObject[] record;

    public TireRecordDialogShowListener(EditText frontPressure, EditText rearPressure, EditText mileage, EditText notes,
                                        LinearLayout form, Spinner kind, Spinner unit, Spinner frontCondition,
                                        Spinner rearCondition, TextView message, AlertDialog dialog,
                                        BikesActivity activity, JSONObject bike, JSONObject[] record) {
        this.frontPressure = frontPressure;
        this.rearPressure = rearPressure;
        this.mileage = mileage;
        this.notes = notes;
        this.form = form;
        this.kind = kind;
        this.unit = unit;
        this.frontCondition = frontCondition;
        this.rearCondition = rearCondition;
        this.message = message;
        this.dialog = dialog;
        this.activity = activity;
        this.bike = bike;
        this.record = record;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // AlertDialog buttons exist only once the dialog is shown, so this must run in onShow.
        // Setting the button's own listener also stops AlertDialog from closing the dialog on each
        // tap.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new TireEventClickListener(
                frontPressure, rearPressure, mileage, notes, form, kind, unit, frontCondition, rearCondition,
                message, dialog, activity, bike, record));
    }
}
