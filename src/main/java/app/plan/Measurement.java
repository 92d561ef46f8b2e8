/*
 * Holds a value, its millisecond timestamp and a label, all fixed at construction.
 */
package app.plan;

public final class Measurement {
    public final String label;
    public final long timestampMs;
    public final double value;

    public Measurement(double value, long timestampMs, String label) {
        this.label = label;
        this.timestampMs = timestampMs;
        this.value = value;
    }
}
