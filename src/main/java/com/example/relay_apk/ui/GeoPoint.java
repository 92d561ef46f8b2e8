package com.example.relay_apk.ui;

/** One fix of a track as the split counters read it: its lap, plan phase and segment, time and place. */
public final class GeoPoint {
    public final int lap;
    public final int phaseIndex;
    public final Object segment;
    public final long timestamp;
    public final double latitude;
    public final double longitude;

    public GeoPoint(int lap, int phaseIndex, Object segment, long timestamp, double latitude, double longitude) {
        this.lap = lap;
        this.phaseIndex = phaseIndex;
        this.segment = segment;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
