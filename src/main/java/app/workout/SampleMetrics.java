package app.workout;

/** Picks the effort metric of an indoor machine reading. */
public final class SampleMetrics {
    private SampleMetrics() {
    }

    /**
     * Power (speed on a treadmill) when fresh, else cadence (machine 1 bike, 2 rower). A fresh zero reading
     * means resting; a disconnected machine has no metric at all.
     */
    public static EffortTarget resolveMetric(SensorSample s, int machine) {
        if (!s.connected) return new EffortTarget("none", Double.NaN, -1L, false, false, false, false);
        double maxCadence = machine == 2 ? 120.0 : 250.0;
        String metric;
        double value;
        long at;
        if (fresh(s.power, s.powerTime, s.activityClock, 3000.0)) {
            metric = machine == 1 || machine == 2 ? "power" : "speed";
            value = s.power;
            at = s.powerTime;
        } else if (fresh(s.cadence, s.cadenceTime, s.activityClock, maxCadence)) {
            metric = "cadence";
            value = s.cadence;
            at = s.cadenceTime;
        } else {
            return new EffortTarget("none", Double.NaN, -1L, false, true, false, false);
        }
        boolean moving = value > 0.0 && !s.paused;
        return new EffortTarget(metric, value, at, moving, true, true, !moving);
    }

    /** A fresh stroke count of the arcade game replaces the reading it was taken with. */
    public static EffortTarget applyStrokeOverride(EffortTarget target, GameSnapshot arcade, long observedAtMs) {
        if (arcade == null || observedAtMs < 0L || !"stroke_count".equals(arcade.source)) return target;
        return new EffortTarget("stroke_count", arcade.shotsTotal, observedAtMs, true, true, true, false);
    }

    private static boolean fresh(double value, long at, long clock, double max) {
        return Double.isFinite(value) && value >= 0.0 && value <= max && WorkoutTracker.isWithinWindow(at, clock);
    }
}
