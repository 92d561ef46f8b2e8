/*
 * Holds one fixed point: its time, accuracy level, latitude, longitude, an optional altitude and
 * an optional speed. isValid is the only logic, and it checks the coordinates alone.
 */
package app.geo;

/** Immutable geographic point. */
public final class GeoPoint2 {
  public final long timeMillis;
  public final int accuracyLevel;
  public final double latitude;
  /**
   * May be null, and hasAltitude is stored on its own without being checked against this field.
   */
  public final Double altitude;
  public final double longitude;
  public final Double speed;
  public final boolean hasAltitude;

  public GeoPoint2(long timeMillis, int accuracyLevel, boolean hasAltitude,
      double latitude, double longitude, Double altitude, Double speed) {
    this.timeMillis = timeMillis;
    this.accuracyLevel = accuracyLevel;
    this.hasAltitude = hasAltitude;
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
    this.speed = speed;
  }

  /**
   * Needs both coordinates finite and within ±90 and ±180, and rejects exactly (0, 0). For
   * example, (-90, 180) passes, while (91, 10), (NaN, 5) and (0, 0) fail.
   */
  public boolean isValid() {
    return Double.isFinite(latitude)
        && Double.isFinite(longitude)
        && Math.abs(latitude) <= 90d
        && Math.abs(longitude) <= 180d
        && !(latitude == 0d && longitude == 0d);
  }
}
