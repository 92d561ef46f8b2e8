/*
 * Receives the result of a run start check and acts on it only if the start it was built for still
 * validates on its RunActivity. The nine fields capture that start, and the same set is passed to
 * both validateRunStart and startRun.
 */
package com.example.relay_apk.ui;

import app.route.FixResult;
import app.route.ResultCallback2;

/** Verifica l'avvio della corsa prima di procedere. */
public final class RunStartCallback implements ResultCallback2 {
    public final RunActivity activity;
    public final long routeId;
    public final String ownerId;
    public final String sessionId;
    public final long startedAt;
    public final String mode;
    public final String label;
    public final long timestamp;
    public final String note;

    public RunStartCallback(RunActivity activity, long routeId, String ownerId, String sessionId,
                            long startedAt, String mode, String label, long timestamp, String note) {
        this.activity = activity;
        this.routeId = routeId;
        this.ownerId = ownerId;
        this.sessionId = sessionId;
        this.startedAt = startedAt;
        this.mode = mode;
        this.label = label;
        this.timestamp = timestamp;
        this.note = note;
    }

    /** True while the run start this callback was made for still validates on its screen. */
    public boolean isActive() {
        return activity.validateRunStart(routeId, ownerId, sessionId, startedAt, mode, label, timestamp, note);
    }

    @Override
    public void onResult(FixResult result, String missingLabel) {
        // When the start no longer validates, the result is not used; the activity is told the
        // pause request for this route was handled.
        if (!activity.validateRunStart(routeId, ownerId, sessionId, startedAt, mode, label, timestamp, note)) {
            activity.onPauseRequestHandled(routeId);
            return;
        }
        // A usable result leads to onStartRejected. Otherwise startRun gets missingLabel, or the
        // result's status message when missingLabel is empty.
        activity.hasPendingSave = false;
        if (result.usable) activity.onStartRejected();
        else activity.startRun(missingLabel.isEmpty() ? result.getStatusMessage() : missingLabel,
                routeId, ownerId, sessionId, startedAt, mode, label, timestamp, note);
    }
}
