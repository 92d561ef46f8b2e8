/*
 * Holds one pending text and id behind synchronized methods, checked against a deadline before
 * being taken out.
 */
package app.intercom;

import app.jaldaren.session.HeartRateTracker;

public final class PendingRequest {
    public boolean armed;
    public boolean ready;
    public String pendingText;
    public long pendingId;
    public long deadline;

    public final synchronized boolean isReadyAt(long nowMs) {
        // Ready only while armed, ready and a nonzero id all hold and nowMs is strictly before
        // deadline; at nowMs equal to deadline it is already false.
        if (armed && ready && pendingId != 0 && nowMs < deadline) {
            return true;
        }
        return false;
    }

    public final synchronized HeartRateTracker takePending() {
        String text = pendingText;
        long id = pendingId;
        HeartRateTracker tracker = new HeartRateTracker();
        tracker.recordingId = text;
        tracker.lastFrameSeq = id;
        // Clears everything except armed, so the slot stays armed for the next request.
        ready = false;
        pendingText = null;
        pendingId = 0;
        deadline = 0;
        return tracker;
    }
}
