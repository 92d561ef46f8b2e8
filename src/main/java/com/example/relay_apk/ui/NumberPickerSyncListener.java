/*
 * Copies a NumberPicker's new value into a text field, raising a flag on the edit-profile screen
 * while the text changes.
 */
package com.example.relay_apk.ui;

import android.widget.EditText;
import android.widget.NumberPicker;

public final class NumberPickerSyncListener implements NumberPicker.OnValueChangeListener {

    public final EditProfileActivity profileActivity;
    public final boolean primaryFlag;
    public final EditText valueEditText;

    public NumberPickerSyncListener(EditProfileActivity profileActivity,
                                    boolean primaryFlag,
                                    EditText valueEditText) {
        this.profileActivity = profileActivity;
        this.primaryFlag = primaryFlag;
        this.valueEditText = valueEditText;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // primaryFlag chooses between keepSession and saving. The flag is true only while setText
        // runs, so code reacting to that text change can see it, and it is cleared afterwards.
        if (primaryFlag) {
            profileActivity.keepSession = true;
        } else {
            profileActivity.saving = true;
        }
        valueEditText.setText(String.valueOf(newVal));
        // Moves the cursor to the end of the new number.
        valueEditText.setSelection(valueEditText.getText().length());
        if (primaryFlag) {
            profileActivity.keepSession = false;
        } else {
            profileActivity.saving = false;
        }
    }
}
