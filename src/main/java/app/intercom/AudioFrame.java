package app.intercom;

/** One received intercom audio frame: its lease, its sequence within the lease and 640 bytes of PCM. */
public final class AudioFrame {
    public final long leaseId;
    public final long sequence;
    public final Object pcm;

    public AudioFrame(long leaseId, long sequence, Object pcm) {
        this.leaseId = leaseId;
        this.sequence = sequence;
        this.pcm = pcm;
    }
}
