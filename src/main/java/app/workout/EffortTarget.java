package app.workout;

/**
 * The effort metric an indoor session is driven by (power, cadence, speed or stroke_count): its
 * value and when it was observed. valid means fresh and moving, resting fresh but standing still,
 * available that the machine is connected, confirmed that the value came from the device.
 */
public final class EffortTarget {
    public final String metric;
    public final long value;
    public final double targetValue;
    public final long timestamp;
    public final long at;
    public final boolean valid;
    public final boolean available;
    public final boolean confirmed;
    public final boolean resting;

    public EffortTarget(String metric, double value, long timestamp, boolean valid, boolean available,
                        boolean confirmed, boolean resting) {
        this.metric = metric;
        this.targetValue = value;
        this.value = Double.isFinite(value) ? Math.round(value) : 0L;
        this.timestamp = this.at = timestamp;
        this.valid = valid;
        this.available = available;
        this.confirmed = confirmed;
        this.resting = resting;
    }
}
