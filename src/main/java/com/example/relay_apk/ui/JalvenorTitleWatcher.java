/*
 * Copies each edit of the title field into the editor's state, marks that state dirty and
 * refreshes the buttons, but ignores changes made while the editor restores itself. Only
 * onTextChanged does work; the other two TextWatcher callbacks are empty.
 */
package com.example.relay_apk.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class JalvenorTitleWatcher implements TextWatcher {
    public final JalvenorEditorActivity activity;

    public JalvenorTitleWatcher(JalvenorEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence value, int start, int before, int count) {
        JalvenorEditorActivity activity = this.activity;
        // Changes made while the editor restores its state are not user edits.
        if (activity.restoring) {
            return;
        }
        // The title is stored as a String copy because the CharSequence handed to onTextChanged
        // can be the field's live Editable, which keeps changing.
        activity.editorState.title = value.toString();
        activity.editorState.dirty = true;
        activity.updateButtons();
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }
}
