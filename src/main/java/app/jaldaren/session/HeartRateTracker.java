package app.jaldaren.session;

import org.json.JSONObject;

/**
 * The intercom floor request taken from PendingRequest: its request id and the id it was sent with.
 * As the watch session manager's hello tracker, recordingId is the session the last hello belonged
 * to and lastFrameSeq the last frame sequence accepted for it.
 */
public final class HeartRateTracker {
    public String recordingId;
    public long lastFrameSeq;

    /** Forgets the session and its frame sequence. */
    public synchronized void reset() {
        recordingId = null;
        lastFrameSeq = -1L;
    }

    /**
     * Accepts a watch hello for the session: a hello of the same session must move its frameSeq
     * forward. Gives the accepted frame sequence (nowMs when the hello has none), or null.
     */
    public synchronized Long acceptHeartRate(long nowMs, String sessionId, JSONObject hello) {
        long frame = hello.optLong("frameSeq", -1L);
        boolean sameSession = sessionId != null && sessionId.equals(recordingId);
        if (sameSession && frame >= 0L && frame <= lastFrameSeq) return null;
        recordingId = sessionId;
        lastFrameSeq = frame;
        return frame >= 0L ? frame : nowMs;
    }
}
