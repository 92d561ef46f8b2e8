package app.session;

/** One glasses status sample to send: its link generation, battery level (0-100), charging flag and time. */
public final class GlassesData {
    public final long generation;
    public final boolean active;
    public final Integer level;
    public final boolean enabled;
    public final long timestampMs;

    public GlassesData(long generation, boolean active, int level, boolean enabled, long timestampMs) {
        this.generation = generation;
        this.active = active;
        this.level = level;
        this.enabled = enabled;
        this.timestampMs = timestampMs;
    }
}
