package com.example.relay_apk.ui;

import org.json.JSONObject;
import app.workout.Theme;

public final class RunSnapshot {
    public int attempts;
    public Theme plan;
    public long startedAt;
    public double distanceM;
    public double speed;
    public double cadence;
    public double heartRate;
    public double power;
    public double elevation;
    public double paceLow;
    public double paceHigh;
    public int phase;
    public String label;
    public String notes;

    /**
     * Returns fallback for a missing or non-numeric value, NaN or infinity. Otherwise clamps into
     * [0, upperBound]: -5 gives 0, and 450 with upperBound 300 gives 300. A numeric string such as
     * "12" also gives fallback.
     */
    public static double readClampedDouble(JSONObject json, String key, double fallback, double upperBound) {
        Object value = json.opt(key);
        if (!(value instanceof Number)) {
            return fallback;
        }
        double parsed = ((Number) value).doubleValue();
        return !Double.isNaN(parsed) && !Double.isInfinite(parsed)
                ? Math.max(0, Math.min(upperBound, parsed))
                : fallback;
    }
}
