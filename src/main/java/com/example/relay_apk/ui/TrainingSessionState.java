/*
 * Mutable snapshot of a training session, with a copy method for taking independent snapshots.
 */
package com.example.relay_apk.ui;

public final class TrainingSessionState {
    public String sessionId = "";

    public String sport = "cycling", status = "waiting", lastEvent = "none";
    public long runId, startedAt, elapsedMillis;

    public int trainingTab = 4;

    /**
     * Copies every field; zoneBounds is copied element by element into the new object's own
     * three-slot array, so the copy shares no array.
     */
    public final TrainingSessionState copy() { TrainingSessionState c = new TrainingSessionState(); c.sessionId=sessionId; c.sport=sport; c.status=status; c.lastEvent=lastEvent; c.runId=runId; c.startedAt=startedAt; c.elapsedMillis=elapsedMillis; c.trainingTab=trainingTab; System.arraycopy(zoneBounds,0,c.zoneBounds,0,3); return c; }

    public final double[] zoneBounds = new double[] {18,34,52};
}
