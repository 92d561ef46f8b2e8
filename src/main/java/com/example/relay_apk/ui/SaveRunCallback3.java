package com.example.relay_apk.ui;

import com.example.relay_apk.db.RunEntity;

import app.ble2.ReadCallbackTask;

/**
 * Passes the saved entity and the captured index, start time, run id and listener to
 * ReadCallbackTask (kind 1) on the UI thread. The candidate string is not forwarded.
 */
public final class SaveRunCallback3 implements RunNoteListener {
    public final SaveRunActivity activity;
    public final int index;
    public final long startTime;
    public final Long runId;
    public final GrowthState listener;

    public SaveRunCallback3(SaveRunActivity activity, int index, long startTime, Long runId, GrowthState listener) {
        this.activity = activity;
        this.index = index;
        this.startTime = startTime;
        this.runId = runId;
        this.listener = listener;
    }

    @Override
    public final void onNoteSaved(RunEntity runEntity, String candidate) {
        SaveRunActivity activity = this.activity;
        activity.runOnUiThread(new ReadCallbackTask(activity, this.index, runEntity, this.startTime, this.runId, this.listener));
    }
}
