/*
 * Immutable heart-rate reading that pairs beats per minute with the epoch second it was taken,
 * compared and hashed field by field.
 */
package app.ble;

public final class HeartSample {
    public final int bpm;
    public final long epochSeconds;

    public HeartSample(int bpm, long epochSeconds) {
        this.bpm = bpm;
        this.epochSeconds = epochSeconds;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HeartSample)) {
            return false;
        }
        HeartSample heartSample = (HeartSample) other;
        return this.bpm == heartSample.bpm && this.epochSeconds == heartSample.epochSeconds;
    }

    @Override
    public final int hashCode() {
        // The hash is the bpm hash times 31 plus the epoch-seconds hash, covering exactly the
        // fields that equals compares.
        return Long.hashCode(this.epochSeconds) + (Integer.hashCode(this.bpm) * 31);
    }

    @Override
    public final String toString() {
        return "HeartSample(bpm=" + this.bpm + ", epochSeconds=" + this.epochSeconds + ")";
    }
}
