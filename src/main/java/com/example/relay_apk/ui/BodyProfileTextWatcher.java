/*
 * Copies a numeric body-profile field into its preview label and into the wizard's profile as the
 * user types. onTextChanged formats the raw text using the field key, shows the result in the
 * label, and stores the unformatted text in the profile. afterTextChanged keeps the focused field
 * in view by scrolling the activity.
 */
package com.example.relay_apk.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public final class BodyProfileTextWatcher implements TextWatcher {
    public final BodyProfileWizardActivity activity;
    public final TextView view;
    public final String fieldKey;
    public final EditText editText;

    public BodyProfileTextWatcher(BodyProfileWizardActivity activity, TextView textView, String fieldKey, EditText editText) {
        this.activity = activity;
        this.view = textView;
        this.fieldKey = fieldKey;
        this.editText = editText;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        EditText editText = this.editText;
        // Text changes on an unfocused field, such as text set from code, do not scroll the
        // wizard.
        if (editText.hasFocus()) {
            String[] strArr = BodyProfileWizardActivity.stepTitles;
            this.activity.scrollToEnd();
        }
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        String charSequenceObj = charSequence.toString();
        String[] strArr = BodyProfileWizardActivity.stepTitles;
        String str = this.fieldKey;
        BodyProfileWizardActivity bodyProfileWizardActivity = this.activity;
        bodyProfileWizardActivity.getClass();
        String formatValue = BodyProfileWizardActivity.formatValue(charSequenceObj, str);
        this.view.setText(formatValue);
        // Only the key "cm" counts as height. Any other key, including null, writes weight, so a
        // watcher built with a new key would overwrite weight.
        if ("cm".equals(str)) {
            // The raw typed text is stored, not the formatted label text.
            bodyProfileWizardActivity.profile.height = charSequence.toString();
        } else {
            bodyProfileWizardActivity.profile.weight = charSequence.toString();
        }
    }
}
