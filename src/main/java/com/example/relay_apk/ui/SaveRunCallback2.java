/*
 * Turns a note-saved event into a SaveRunTask posted with runOnUiThread, so the follow-up runs on
 * the UI thread whichever thread reports the save. The mode, local id and sequence fixed at
 * construction travel with the run entity.
 */
package com.example.relay_apk.ui;

import com.example.relay_apk.db.RunEntity;

public final class SaveRunCallback2 implements RunNoteListener {
    public final SaveRunActivity activity;
    public final int mode;
    public final long localId;
    public final long seq;

    public SaveRunCallback2(SaveRunActivity saveRunActivity, int i, long j, long j2) {
        this.activity = saveRunActivity;
        this.mode = i;
        this.localId = j;
        this.seq = j2;
    }

    @Override
    public final void onNoteSaved(RunEntity runEntity, String str) {
        int[] iArr = SaveRunActivity.STAGE_TITLE_IDS;
        SaveRunActivity saveRunActivity = this.activity;
        saveRunActivity.runOnUiThread(new SaveRunTask(saveRunActivity, this.mode, runEntity, this.localId, this.seq));
    }
}
