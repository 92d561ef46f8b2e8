/*
 * Checks one tracking reading when it is built. Any time, speed, accuracy or altitude that fails a
 * check is dropped, and the matching source or mode becomes "unavailable". activeMillis then
 * derives a span from the end and pause times that were kept.
 */
package training;

import app.relay.support.RelayHelpers;

public final class TrackingSample {

    public final Double accuracy;
    public final String altitudeSource;
    public final Long endMillis;

    public TrackingSample(long startMillis, Long endMillis, Long pausedMillis, Double speed, Double accuracy, Double altitude, String speedSource, String altitudeSource, String pauseMode, boolean hasPause) {
        Long paused = null;
        // A start time is kept only when hasPause is set and the value is not negative;
        // startMillisValue falls back to 0 so the comparisons below work without unboxing null.
        Long candidate = (hasPause && startMillis >= 0L) ? Long.valueOf(startMillis) : null;
        this.startMillis = candidate;
        this.startMillisValue = candidate == null ? 0L : candidate.longValue();
        // The end is dropped when it is null, negative, or earlier than a start that was kept.
        candidate = ((endMillis == null || endMillis < 0L || (candidate != null && endMillis < this.startMillisValue)) ? null : endMillis);
        this.endMillis = candidate;
        if (pausedMillis != null && pausedMillis >= 0L) {
            Long start = this.startMillis;
            // When there is a start, the pause time may not be later than it; without a start,
            // there must be an end and the pause may not exceed it. Example: no start, end 5000,
            // paused 7000, so the pause is rejected.
            if (start != null ? pausedMillis <= this.startMillisValue : !(candidate == null || pausedMillis > this.endMillis)) {
                // Only these two pause modes are accepted; otherwise pausedMillis stays null and
                // pauseMode becomes "unavailable".
                if ("gps_speed_threshold".equals(pauseMode) || "recorded".equals(pauseMode)) {
                    paused = pausedMillis;
                }
            }
        }

        this.pausedMillis = paused;
        this.pauseMode = this.pausedMillis == null ? "unavailable" : pauseMode;
        this.speedSource = RelayHelpers.isRecordedSource(speedSource) ? speedSource : "unavailable";
        boolean valueAvailable = !"unavailable".equals(this.speedSource);
        // Speed and accuracy both depend on the speed source, so an unrecognised source clears
        // both.
        this.speed = valueAvailable ? RelayHelpers.clampValidMeters(speed) : null;
        this.accuracy = valueAvailable ? RelayHelpers.clampValidMeters(accuracy) : null;
        valueAvailable = ("gps".equals(altitudeSource) || "barometer".equals(altitudeSource));
        // Altitude needs a gps or barometer source and a finite value from -500 to 10000 m;
        // otherwise the altitude source is reported as unavailable.
        this.altitude = (valueAvailable && altitude != null && Double.isFinite(altitude) && altitude >= -500.0D && altitude <= 10000.0D ? altitude : null);
        this.altitudeSource = this.altitude != null ? altitudeSource : "unavailable";
        this.durationMillis = this.startMillis;
        this.ascent = this.speed;
        this.descent = this.accuracy;
    }
    public final Double altitude;
    public final Long pausedMillis;
    public final String pauseMode;
    public final Long startMillis;
    public final long startMillisValue;
    public final String speedSource;
    public final Double speed;
    /**
     * The same facts under the names the live run screen reads them by: the first value (the
     * activity's time so far, as kept in startMillis), the ascent (speed) and the descent (accuracy).
     */
    public final Long durationMillis;
    public final Double ascent;
    public final Double descent;

    /**
     * Both end and pause must be present. Example: end 9000 and paused 3000 give 6000; a missing
     * value gives null.
     */
    public final Long activeMillis() {
        Long end = this.endMillis;
        return end != null && this.pausedMillis != null ? Long.valueOf(end - pausedMillis): null;
    }

}
