/*
 * Immutable heart-rate sample tied to a workout. It holds the sport type, beats per minute, the
 * workout start and the sample's own epoch second, with field-wise equality, hashing and text
 * form.
 */
package app.ble;

import app.relay.Utils;
import app.text.StringFormat;

public final class WorkoutHeartSample {
    public final int bpm;
    public final long epochSeconds;
    public final long startEpochSeconds;
    public final int sportType;

    /**
     * Argument order is sport type, bpm, start, then sample time; swapping the two long timestamps
     * still compiles.
     */
    public WorkoutHeartSample(int sportType, int bpm, long startEpochSeconds, long epochSeconds) {
        this.sportType = sportType;
        this.bpm = bpm;
        this.startEpochSeconds = startEpochSeconds;
        this.epochSeconds = epochSeconds;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WorkoutHeartSample)) {
            return false;
        }
        WorkoutHeartSample workoutHeartSample = (WorkoutHeartSample) other;
        return this.sportType == workoutHeartSample.sportType && this.bpm == workoutHeartSample.bpm && this.startEpochSeconds == workoutHeartSample.startEpochSeconds && this.epochSeconds == workoutHeartSample.epochSeconds;
    }

    @Override
    public final int hashCode() {
        // Chains all four compared fields: the sport type hash times 31 seeds hashInt with bpm,
        // hashLong folds in the start time, and the sample-time hash is added last.
        return Long.hashCode(this.epochSeconds) + Utils.hashLong(Utils.hashInt(this.bpm, Integer.hashCode(this.sportType) * 31, 31), 31, this.startEpochSeconds);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("WorkoutHeartSample(sportType=");
        sb.append(this.sportType);
        sb.append(", bpm=");
        sb.append(this.bpm);
        sb.append(", startEpochSeconds=");
        sb.append(this.startEpochSeconds);
        sb.append(", epochSeconds=");
        // StringFormat.format appends the sample time and the closing parenthesis and returns the
        // built string.
        return StringFormat.format(sb, this.epochSeconds, ")");
    }
}
