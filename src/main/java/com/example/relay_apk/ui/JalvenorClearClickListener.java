package com.example.relay_apk.ui;

import android.content.DialogInterface;

import app.push.retry.StrokeModel;
import app.recap.SegmentList;

import com.example.relay_apk.ui.widget.JalvenorCanvasView;

import java.util.ArrayList;

/**
 * The action value picks the handler: 0 clears the drawing, 1 closes the editor, and any other
 * value saves.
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
        JalvenorEditorActivity jalvenorEditorActivity = this.activity;
        switch (this.action) {
            case 0:
                if (jalvenorEditorActivity.checkSession() && !jalvenorEditorActivity.busy
                        && !jalvenorEditorActivity.locked) {
                    JalvenorCanvasView canvas = jalvenorEditorActivity.canvasView;
                    // The open stroke is finished first so that it is included in what gets
                    // cleared.
                    canvas.finishStroke();
                    if (canvas.editable) {
                        StrokeModel model = canvas.model;
                        ArrayList strokes = (ArrayList) model.strokes;
                        if (!strokes.isEmpty()) {
                            // Removes every stroke as one recorded step.
                            SegmentList removed = new SegmentList(new ArrayList<>(strokes), true);
                            strokes.clear();
                            model.cursor = 0;
                            model.pushHistory(removed);
                            canvas.invalidate();
                            Runnable changeListener = canvas.changeListener;
                            if (changeListener != null) {
                                changeListener.run();
                            }
                        }
                    }
                }
                return;
            case 1:
                // The editor closes only while the session check passes.
                if (jalvenorEditorActivity.checkSession()) {
                    jalvenorEditorActivity.finish();
                }
                return;
            default:
                jalvenorEditorActivity.save(true);
                return;
        }
    }
}
