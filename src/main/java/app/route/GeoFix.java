/*
 * Holds one location fix. validated builds a fix only from a reading that passes every check, and
 * returns null otherwise so that callers can skip the reading.
 */
package app.route;

import android.location.LocationManager;

public final class GeoFix {
    public final double latitude;
    public final double longitude;
    public final float accuracy;
    public final long timeMs;

    public GeoFix(double latitude, double longitude, float accuracy, long timeMs) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timeMs = timeMs;
    }

    /**
     * All four has-flags must be true, and the provider must be GPS, fused, or the literal third
     * name. For that third name a NaN accuracy passes; any other accuracy must be finite and
     * between 0 and 35. The fix must be at most 10 000 ms old and not later than nowMs: timeMs
     * 1000 with nowMs 11000 passes, but nowMs 11001 fails.
     */
    public static GeoFix validated(boolean hasLatitude, boolean hasLongitude, boolean hasAccuracy, boolean hasTime,
                            String provider, double latitude, double longitude, float accuracy,
                            long timeMs, long nowMs) {
        if (!hasLatitude || !hasLongitude || !hasAccuracy || !hasTime
                || (!LocationManager.GPS_PROVIDER.equals(provider)
                    && !LocationManager.FUSED_PROVIDER.equals(provider)
                    && !"garmin".equals(provider))
                || !Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 85.05112878 || Math.abs(longitude) > 180d
                || ("garmin".equals(provider) && Float.isNaN(accuracy)
                    ? false
                    : (!Float.isFinite(accuracy) || accuracy < 0f || accuracy > 35f))
                || timeMs <= 0 || nowMs < timeMs || nowMs - timeMs > 10_000) {
            return null;
        }
        return new GeoFix(latitude, longitude, accuracy, timeMs);
    }
}
