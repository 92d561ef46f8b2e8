/*
 * Moves a note-save callback onto the UI thread. When a note is saved, the saved run, the
 * selection captured at construction (index, local id, server id, start time) and the growth
 * callback go into a LoadRunTask, which runs through host.activity.runOnUiThread.
 */
package com.example.relay_apk.ui;

import com.example.relay_apk.db.RunEntity;

import app.ble2.RunGrowthCallback;

public final class RunSaveDispatcher implements RunNoteListener {
    public final GrowthSaveCallback host;
    public final int index;
    public final long localId;
    /**
     * Boxed, so it may be null, and it is passed on to LoadRunTask unchanged.
     */
    public final Long serverId;
    public final long startedAtEpochMs;
    public final RunGrowthCallback result;

    public RunSaveDispatcher(GrowthSaveCallback candidate, int selectedIndex, long localRunId, Long selectedServerId, long selectedStartedAt, RunGrowthCallback result) {
        host = candidate;
        index = selectedIndex;
        localId = localRunId;
        serverId = selectedServerId;
        startedAtEpochMs = selectedStartedAt;
        this.result = result;
    }

    @Override // com.example.relay_apk.ui.RunNoteListener
    public final void onNoteSaved(RunEntity run, final String noteId) {
        GrowthSaveCallback host = this.host;
        LoadRunTask task = new LoadRunTask(host, index, run, localId, serverId, startedAtEpochMs, result);
        host.activity.runOnUiThread(task);
    }
}
