/*
 * Decides whether each new location fix continues the previous one or breaks the track. The
 * source, time and position of the last fix are kept between calls. Every call, whether it breaks
 * or not, overwrites them with the current fix when a time is given.
 */
package com.example.relay_apk.ui;

import app.achievements.AppSupport;

public final class GpsJumpFilter {
    public int sourceId;
    public Long lastTime;
    public boolean initialized;
    public boolean paused;
    public double lastLat = Double.NaN;
    public double lastLng = Double.NaN;

    // Returns true when the new fix breaks continuity with the previous one
    public final boolean filterFix(int source, Long time, double lat, double lng, double accuracy) {
        boolean interrupted = false;
        if (this.initialized) {
            if (this.paused) {
                interrupted = true;
            } else if (source != this.sourceId) {
                interrupted = true;
            } else if (this.lastTime != null && time != null && (time < this.lastTime || time - this.lastTime > 15000L)) {
                interrupted = true;
            } else if (this.lastTime != null && time != null && time > this.lastTime && Double.isFinite(accuracy) && Double.isFinite(this.lastLat) && Double.isFinite(this.lastLng)) {
                double deltaSec = (double)(time - this.lastTime) / 1000.0;
                // The allowed distance grows with the gap. For example, accuracy 10 and a 2000 ms
                // gap allow 10*2.0+5 = 25, so a haversine distance of 30 breaks continuity.
                double expectedDist = accuracy * deltaSec + 5.0;
                double[] prev = new double[]{this.lastLat, this.lastLng};
                double[] curr = new double[]{lat, lng};
                double dist = AppSupport.haversineDistance(prev, curr);
                if (dist > expectedDist) {
                    interrupted = true;
                }
            }
        }
        // On a break the old reference is cleared first. If time is null it stays cleared, so the
        // next fix skips the distance check.
        if (interrupted) {
            this.lastTime = null;
            this.lastLat = Double.NaN;
            this.lastLng = Double.NaN;
        }
        if (time != null) {
            this.lastTime = time;
            this.lastLat = lat;
            this.lastLng = lng;
        }
        this.sourceId = source;
        this.initialized = true;
        // A pause forces only one break, because every call clears the flag.
        this.paused = false;
        return interrupted;
    }
}
