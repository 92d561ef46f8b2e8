/*
 * Reports whether the run held by SaveRunActivity is still the one the caller captured: same local
 * id, same start time and same server id, with a sync state that is neither "delete_pending" nor
 * "server_deleted".
 */
package com.example.relay_apk.ui;

import com.example.relay_apk.db.RunEntity;

import java.util.function.BooleanSupplier;

public final class RunMatchChecker implements BooleanSupplier {
    public final SaveRunActivity activity;
    public final long startedAtEpochMs;
    public final long serverId;

    public RunMatchChecker(SaveRunActivity activity, long startedAtEpochMs, long serverId) {
        this.activity = activity;
        this.startedAtEpochMs = startedAtEpochMs;
        this.serverId = serverId;
    }

    @Override
    public final boolean getAsBoolean() {
        SaveRunActivity activity = this.activity;
        if (activity.isSessionActive()) {
            RunEntity run = activity.run;
            // All conditions must hold. An inactive session, a null run, a null server id or
            // either excluded sync state gives false.
            if (run != null && run.getLocalId() == activity.localRunId && run.getStartedAtEpochMs() == this.startedAtEpochMs && run.getServerId() != null && run.getServerId().longValue() == this.serverId && !"delete_pending".equals(run.getSyncState()) && !"server_deleted".equals(run.getSyncState())) {
                return true;
            }
        }
        return false;
    }
}
