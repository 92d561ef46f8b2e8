package routeProgressM;

/** The time span the health metrics cover: from the last metrics upload to now, in ms. */
public final class MetricsWindow {
    public final long startMs;
    public final long endMs;

    public MetricsWindow(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
