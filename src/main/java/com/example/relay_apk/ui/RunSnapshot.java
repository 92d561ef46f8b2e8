/*
 * Plain holder for a run progress snapshot, with a helper that reads bounded numbers from JSON.
 */
package com.example.relay_apk.ui;

import org.json.JSONObject;
import app.workout.Theme;

public final class RunSnapshot {
    public int collectedCount;
    public Theme theme;
    public long progressMillis;
    public double finishWeight;
    public double finishProgress;
    public double chaseWeight;
    public double pursuerProgress;
    public double collectWeight;
    public double pickupProgress;
    public double overtakeWeight;
    public double rivalProgress;
    public int sport;
    public String epoch;
    public String mode;

    public static double readClamped(JSONObject json, String key, double fallback, double upperBound) {
        Object value = json.opt(key);
        if (!(value instanceof Number)) {
            return fallback;
        }
        double parsed = ((Number) value).doubleValue();
        // Non-numbers (including numeric strings), NaN and infinities give the fallback. Other
        // values are clamped to [0, upperBound]; for example, with bound 1, -3 gives 0 and 2.5
        // gives 1. The fallback itself is returned unclamped.
        return !Double.isNaN(parsed) && !Double.isInfinite(parsed)
                ? Math.max(0, Math.min(upperBound, parsed))
                : fallback;
    }
}
