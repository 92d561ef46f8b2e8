/*
 * Carries the result of loading a run back into SaveRunActivity. It does nothing if the coach
 * request generation is no longer current. A run that fails the activity's validity check for this
 * run id gets an error status instead. With a positive server id it starts a growth request whose
 * callback carries the same generation and ids; otherwise it flags the server run as missing.
 */
package com.example.relay_apk.ui;

import com.example.relay_apk.db.RunEntity;

import app.upload.RunUploads;

public final class SaveRunTask implements Runnable {

    public final SaveRunActivity activity;
    public final int generation;
    public final RunEntity entity;
    public final long runId;
    public final long requestId;

    public SaveRunTask(SaveRunActivity saverunactivity, int generation, RunEntity entity, long runId, long requestId) {
        activity = saverunactivity;
        this.generation = generation;
        this.entity = entity;
        this.runId = runId;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        SaveRunActivity saveRunActivity = this.activity;
        // A newer request has changed the generation, so this stale result is dropped without
        // touching any state.
        if(!saveRunActivity.isCoachRequestCurrent(generation))
            return;
        if(!saveRunActivity.isRunValidFor(entity, runId)) {
            saveRunActivity.statusText = saveRunActivity.getString(2131824282);
            saveRunActivity.updateCoachCard();
            return;
        }
        saveRunActivity.run = entity;
        Long serverId = entity.getServerId();
        // Null, 0 and negative ids all take the missing branch below.
        if(serverId != null && serverId.longValue() > 0L)
        {
            String localRunKey = RunUploads.buildLocalRunId(saveRunActivity.localRunId, runId);
            // The returned job is kept in pendingJob, and the callback gets the generation so it
            // can repeat the staleness check.
            saveRunActivity.pendingJob = saveRunActivity.api.getWithOwnerResult("/me/growth/runs/" + serverId, saveRunActivity.coachEntitlements.userId, saveRunActivity.coachEntitlements.accessToken, new GrowthSaveCallback(saveRunActivity, serverId, localRunKey, generation, runId, requestId));
            return;
        }
        saveRunActivity.statusText = saveRunActivity.getString(2131824171);
        saveRunActivity.serverRunMissing = true;
        saveRunActivity.updateCoachCard();
    }
}
