/*
 * Immutable clock reading that holds an epoch-second timestamp, a timezone offset in seconds and a
 * format code, with field-wise equality, hashing and a readable text form.
 */
package app.ble;

import app.relay.Utils;

public final class ClockState {
    public final long epochSeconds;
    public final int format;
    public final int timezoneOffsetSeconds;

    /**
     * Arguments come in offset, format, epoch order, which differs from the field order, so
     * callers must match this signature rather than the field list.
     */
    public ClockState(int timezoneOffsetSeconds, int format, long epochSeconds) {
        this.epochSeconds = epochSeconds;
        this.timezoneOffsetSeconds = timezoneOffsetSeconds;
        this.format = format;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClockState)) {
            return false;
        }
        ClockState clockState = (ClockState) other;
        return this.epochSeconds == clockState.epochSeconds && this.timezoneOffsetSeconds == clockState.timezoneOffsetSeconds && this.format == clockState.format;
    }

    @Override
    public final int hashCode() {
        // Mixes the same three fields that equals compares: the epoch hash times 31 seeds
        // Utils.hashInt together with the offset, and the format hash is added last.
        return Integer.hashCode(this.format) + ((Utils.hashInt(this.timezoneOffsetSeconds, Long.hashCode(this.epochSeconds) * 31, 31)));
    }

    @Override
    public final String toString() {
        return "Clock(epochSeconds=" + this.epochSeconds + ", timezoneOffsetSeconds=" + this.timezoneOffsetSeconds + ", format=" + this.format + ")";
    }
}
