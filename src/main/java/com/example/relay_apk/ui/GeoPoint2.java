package com.example.relay_apk.ui;

/** One fix of a recorded track with its track and segment ids and the heart rate then (may be null). */
public final class GeoPoint2 {
    public final long trackId;
    public final int segmentId;
    public final long timeMillis;
    public final double latitude;
    public final double longitude;
    public final Object heartRate;

    public GeoPoint2(long trackId, int segmentId, long timeMillis, double latitude, double longitude, Integer heartRate) {
        this.trackId = trackId;
        this.segmentId = segmentId;
        this.timeMillis = timeMillis;
        this.latitude = latitude;
        this.longitude = longitude;
        this.heartRate = heartRate;
    }
}
