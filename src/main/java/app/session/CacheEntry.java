package app.session;

/** A cached route detail and the monotonic time in milliseconds at which it was stored. */
public final class CacheEntry {
    public final RouteDetail detail;
    public final long timestamp;

    /**
     * The timestamp must come from System.nanoTime() / 1_000_000, the clock lookup compares
     * against.
     */
    public CacheEntry(RouteDetail d, long t) { detail = d; timestamp = t; }
}
