package com.example.relay_apk.ui;

import android.content.DialogInterface;

/**
 * The sketch editor's confirm actions: 0 clears the strokes (one undoable step), 1 leaves without
 * saving, any other value saves and closes after the save.
 */
public final class JalvenorClearClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final JalvenorEditorActivity activity;

    public JalvenorClearClickListener(JalvenorEditorActivity jalvenorEditorActivity, int i) {
        this.action = i;
        this.activity = jalvenorEditorActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        JalvenorEditorActivity editor = this.activity;
        switch (this.action) {
            case 0:
                // Nothing is cleared while loading, saving or decoding.
                if (editor.ensureSessionValid() && !editor.busy && !editor.getProcessing()
                        && !editor.editorState.savePending && !editor.getReadOnly()) {
                    editor.canvasView.clearDrawing();
                }
                return;
            case 1:
                // The editor closes only while the session check passes.
                if (editor.ensureSessionValid()) {
                    editor.finish();
                }
                return;
            default:
                editor.saveJalvenor(true);
        }
    }
}
