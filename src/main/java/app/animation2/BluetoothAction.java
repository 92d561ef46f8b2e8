/*
 * Holds the timing of one animated property in mutable public fields, and compares two timings by
 * value rather than by identity.
 */
package app.animation2;

import android.animation.TimeInterpolator;

/** The timing of one animated property: delay, duration, curve and repeats. */
public final class BluetoothAction {
    public long delay;
    public long duration;
    public TimeInterpolator interpolator;
    public int repeatCount;
    public int repeatMode;

    @Override
    public boolean equals(Object obj) {
        // Interpolators match when both are null or both share a class. Their own settings are not
        // compared, and hashCode uses the class the same way, so equal timings hash alike.
        return obj instanceof BluetoothAction o && delay == o.delay && duration == o.duration
                && repeatCount == o.repeatCount && repeatMode == o.repeatMode
                && (interpolator == null ? o.interpolator == null
                        : o.interpolator != null && interpolator.getClass() == o.interpolator.getClass());
    }

    @Override
    public int hashCode() {
        return (((Long.hashCode(delay) * 31 + Long.hashCode(duration)) * 31
                + (interpolator == null ? 0 : interpolator.getClass().hashCode())) * 31 + repeatCount) * 31 + repeatMode;
    }
}
