/*
 * Holds one reading: whether a value is present, the float value, and an accompanying text.
 */
package app.workout;

public final class SampleReading {
    public final boolean hasValue;
    public final float value;
    public final String text;

    public SampleReading(boolean hasValue, float value, String text) {
        this.hasValue = hasValue;
        this.value = value;
        this.text = text;
    }
}
