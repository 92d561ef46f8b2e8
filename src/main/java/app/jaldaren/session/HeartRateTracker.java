package app.jaldaren.session;

/** The intercom floor request taken from PendingRequest: its request id and the id it was sent with. */
public final class HeartRateTracker {
    public String recordingId;
    public long lastFrameSeq;
}
