/*
 * Attaches the bike form's save handling once its dialog is shown. onShow takes the button
 * returned by h(-1) and gives it a new BikeSaveListener, which receives every form input, the
 * spinner, the status view, the container, the dialog, the activity and the payload held here.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final BikesActivity activity;
    public final EditText nameInput;
    public final EditText distanceInput;
    public final EditText weightInput;
    public final EditText timeInput;
    public final Spinner typeSpinner;
    public final EditText noteInput;
    public final TextView statusView;
    public final LinearLayout container;
    public final JSONObject payload;
    /**
     * Passed on to the save listener together with the views, as well as being the source of the
     * button.
     */
    public final androidx.appcompat.app.i dialog;

    public DialogShowListener(EditText nameInput, EditText distanceInput, EditText weightInput, EditText timeInput, EditText noteInput, LinearLayout container, Spinner typeSpinner, TextView statusView, androidx.appcompat.app.i dialog, BikesActivity activity, JSONObject payload) {
        this.activity = activity;
        this.dialog = dialog;
        this.nameInput = nameInput;
        this.distanceInput = distanceInput;
        this.weightInput = weightInput;
        this.timeInput = timeInput;
        this.typeSpinner = typeSpinner;
        this.noteInput = noteInput;
        this.statusView = statusView;
        this.container = container;
        this.payload = payload;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        String[] bikeTypes = BikesActivity.bikeTypes;
        // replaces the positive button's default dismiss behaviour
        View positiveButton = this.dialog.h(-1);
        // A fresh listener is built on each show, carrying the same eleven references this object
        // got in its constructor.
        positiveButton.setOnClickListener(new BikeSaveListener(this.nameInput, this.distanceInput, this.weightInput,
                this.timeInput, this.noteInput, this.container, this.typeSpinner, this.statusView, this.dialog,
                this.activity, this.payload));
    }
}
