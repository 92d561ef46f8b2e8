package app.device;

/**
 * One route shown (or about to be shown) on the HUD: its request id, the route key it belongs to,
 * the text to show, when it was requested, whether it must be shown within its 10 s window (ready),
 * and when it was shown (expiresAt, which starts the 3 s hold of the current entry).
 */
public final class RouteEntry {
    public final long id;
    public final String key;
    public final String text;
    public final long time;
    public final boolean ready;
    public long expiresAt;

    public RouteEntry(long id, String key, String text, long time, boolean ready) {
        this.id = id;
        this.key = key;
        this.text = text;
        this.time = time;
        this.ready = ready;
    }
}
