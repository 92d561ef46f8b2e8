/*
 * Accumulates heart-rate samples into time spent in zones 2–3 of a fixed maximum. It tracks the
 * current and longest unbroken in-zone run and whether any run reached 180 seconds. Each
 * recordSample adds a clamped time step, and the getters and alias methods read the running
 * totals.
 */
package app.workout;

public final class HeartRateTracker {
    public final int maxHr;
    public long lastTimestamp = 0;
    public int zoneStreak = 0;
    public int maxStreak = 0;
    public int inZoneSeconds = 0;
    public int totalSeconds = 0;
    public boolean reachedStreakGoal = false;

    public HeartRateTracker(int maxHr) {
        if (maxHr < 120 || maxHr > 230) {
            throw new IllegalArgumentException("maxHr outside HeartRatePolicy bounds");
        }
        this.maxHr = maxHr;
    }

    /**
     * Bands by fraction of maximum. For example, 130 of 190 is 0.68, which is zone 2. Non-positive
     * inputs give zone 0.
     */
    public static int zoneOf(int hr, int maxHr) {
        if (hr <= 0 || maxHr <= 0) return 0;
        double p = (double) hr / maxHr;
        if (p < 0.6) return 1;
        if (p < 0.7) return 2;
        if (p < 0.8) return 3;
        if (p < 0.9) return 4;
        return 5;
    }

    public void recordSample(int bpm, long now) {
        // Non-positive readings are skipped without moving lastTimestamp.
        if (bpm <= 0) return;
        int z = zoneOf(bpm, maxHr);
        boolean inGoal = z >= 2 && z <= 3;

        int dt;
        if (lastTimestamp == 0) {
            dt = 1;
        } else {
            // Counts whole seconds since the previous sample, clamped to 1–5, so a 12 s gap counts
            // only 5. A zero lastTimestamp marks the first sample, which counts 1.
            long dtRaw = (now - lastTimestamp) / 1000;
            if (dtRaw <= 0) dtRaw = 1;
            if (dtRaw > 5) dtRaw = 5;
            dt = (int) dtRaw;
        }
        totalSeconds += dt;
        if (inGoal) {
            zoneStreak += dt;
            inZoneSeconds += dt;
            if (zoneStreak > maxStreak) maxStreak = zoneStreak;
            if (zoneStreak >= 180) {
                reachedStreakGoal = true;
            }
        } else {
            zoneStreak = 0;
        }
        lastTimestamp = now;
    }

    public int getMaxStreak() {
        return maxStreak;
    }

    public int getInZonePercent() {
        if (totalSeconds == 0) return 0;
        return (int) Math.round(100.0 * inZoneSeconds / totalSeconds);
    }

    public boolean getReachedStreakGoal() {
        return reachedStreakGoal;
    }

    // The names the recording service and the status screen use.
    public void record(int bpm, long now) {
        recordSample(bpm, now);
    }

    public void recordHeartRate(int bpm, long now) {
        recordSample(bpm, now);
    }

    public int inZonePercent() {
        return getInZonePercent();
    }

    public int getStreakSeconds() {
        return zoneStreak;
    }
}
