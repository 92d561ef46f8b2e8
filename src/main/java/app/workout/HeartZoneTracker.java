/*
 * Accumulates time-weighted heart-rate samples. It counts how much weight falls in the 165 to 195
 * bpm zone, tracks the current and longest in-zone runs, and latches goalReached once a run
 * reaches 180.
 */
package app.workout;

public final class HeartZoneTracker {
    public int sampleCount;
    public int streak;
    public int inZoneCount;
    public long lastSampleMs;
    public int maxStreak;
    public boolean goalReached;

    public final int getMaxStreak() {
        return this.maxStreak;
    }

    public final int getStreak() {
        return this.streak;
    }

    public final boolean isGoalReached() {
        return this.goalReached;
    }

    public final int getInZonePercent() {
        if (this.sampleCount == 0) return 0;
        return (int) Math.round(100.0d * this.inZoneCount / this.sampleCount);
    }

    public final void addSample(int bpm, long nowMs) {
        // Weight is the elapsed whole seconds clamped to 1..5, and 1 for the first sample. For
        // example, 12 s after the last sample gives 5, and 400 ms gives 1.
        long weight = this.lastSampleMs == 0 ? 1L : Math.max(1L, Math.min(5L, (nowMs - this.lastSampleMs) / 1000L));
        boolean inZone = bpm >= 165 && bpm <= 195;
        this.sampleCount += (int) weight;
        if (inZone) {
            this.streak += (int) weight;
            this.inZoneCount += (int) weight;
            this.maxStreak = Math.max(this.maxStreak, this.streak);
            if (this.streak >= 180) this.goalReached = true;
        } else this.streak = 0;
        this.lastSampleMs = nowMs;
    }
}
