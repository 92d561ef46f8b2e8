/*
 * Holds a label and a value with a millisecond timestamp.
 */
package app.route;

public final class TimedLabel {
    public final long timestampMs;
    public final String label;
    public final String value;

    /**
     * Parameters come in the order label, timestamp, value.
     */
    public TimedLabel(String label, long timestampMs, String value) {
        this.timestampMs = timestampMs;
        this.label = label;
        this.value = value;
    }
}
