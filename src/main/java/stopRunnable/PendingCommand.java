package stopRunnable;

/** A trainer control-point command written and not yet answered, with the time it was sent. */
public final class PendingCommand {
    public final byte[] bytes;
    public final long sentAtMs;

    public PendingCommand(byte[] bytes, long sentAtMs) {
        this.bytes = bytes.clone();
        this.sentAtMs = sentAtMs;
    }
}
