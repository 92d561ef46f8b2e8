/*
 * Immutable settings for starting a run: session id, GPS flag, distance, start time, an optional
 * heart-rate limit and a status string.
 */
package app.workout;

public final class RunStartParams {
  public final boolean gpsEnabled;
  /**
   * Boxed so that it can be null.
   */
  public final Integer heartRateLimit;
  public final String sessionId;
  public final long startedAtMs;
  public final double distance;
  public final String status;

  public RunStartParams(String sessionId,
                        boolean gpsEnabled,
                        double distance,
                        long startedAtMs,
                        Integer heartRateLimit) {
    // The five-argument form sets status to running.
    this(sessionId, gpsEnabled, distance, startedAtMs, heartRateLimit, "running");
  }

  public RunStartParams(String sessionId,
                        boolean gpsEnabled,
                        double distance,
                        long startedAtMs,
                        Integer heartRateLimit,
                        String status) {
    this.sessionId = sessionId;
    this.gpsEnabled = gpsEnabled;
    this.distance = distance;
    this.startedAtMs = startedAtMs;
    this.heartRateLimit = heartRateLimit;
    this.status = status;
  }
}
