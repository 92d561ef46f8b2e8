package gms.telemetry.client;

/** A pool of reusable scope objects, holding at most its capacity. */
public final class ClickListener3 {
    public final int capacity;

    public ClickListener3(int capacity) {
        this.capacity = capacity;
    }
}
