package app.plan;

/** A stored safety hold as read back: state 1 none, 2 held, 3 unreadable; valid when read and checked. */
public final class HoldRecord {
    public final double value;
    public final int state;
    public final long timestampMs;
    public final String label;
    public final boolean held;
    /** The state under the name the plan screen reads it by: 1 no hold, 2 hold, 3 unreadable. */
    public final int code;

    public HoldRecord(double value, int state, long timestampMs, String label, boolean held) {
        this.value = value;
        this.state = state;
        this.code = state;
        this.timestampMs = timestampMs;
        this.label = label;
        this.held = held;
    }
}
