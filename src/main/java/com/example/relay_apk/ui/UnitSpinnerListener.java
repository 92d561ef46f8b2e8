/*
 * Clears a bike form's pressure and range inputs when the user picks a different unit in the
 * spinner. The last selected position lives in a one-element array shared with the caller, so it
 * persists across callbacks. A toast asking to re-enter the measured pressure appears only if
 * either field held non-blank text before clearing.
 */
package com.example.relay_apk.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class UnitSpinnerListener implements AdapterView.OnItemSelectedListener {

    public final BikesActivity activity;
    public final int[] lastSelection;
    public final EditText pressureInput;
    public final EditText rangeInput;

    public UnitSpinnerListener(BikesActivity activity, int[] lastSelection, EditText pressureInput, EditText rangeInput) {
        this.activity = activity;
        this.lastSelection = lastSelection;
        this.pressureInput = pressureInput;
        this.rangeInput = rangeInput;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        BikesActivity host = this.activity;
        int[] selection = this.lastSelection;
        EditText pressure = this.pressureInput;
        EditText range = this.rangeInput;

        // Reselecting the same position, such as the initial one when the array was seeded with
        // it, leaves the inputs untouched.
        if (position != selection[0]) {
            final String[] STATUS_LABELS = BikesActivity.STATUS_LABELS;
            boolean hadInput = false;
            if (!pressure.getText().toString().trim().isEmpty() || !range.getText().toString().trim().isEmpty()) {
                hadInput = true;
            }
            pressure.setText("");
            range.setText("");
            if (hadInput) {
                Toast.makeText(
                    host,
                    LanguageStrings.localize(LanguageText.app, "单位已切换，请重新填写实测压力"),
                    Toast.LENGTH_SHORT
                ).show();
            }
        }

        // Stored on every callback, including unchanged ones, so the next comparison is against
        // the latest position.
        selection[0] = position;
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
