package com.example.relay_apk.ui;

/** One split of a run: its distance in meters, its number, its time in ms, and whether it is a full kilometre. */
public final class SplitRecord {
    public final double distanceMeters;
    public final int index;
    public final long elapsedMs;
    public final boolean complete;

    public SplitRecord(double distanceMeters, int index, long elapsedMs, boolean complete) {
        this.distanceMeters = distanceMeters;
        this.index = index;
        this.elapsedMs = elapsedMs;
        this.complete = complete;
    }

    /** Pace of the split in seconds per km. */
    public int paceSecPerKm() {
        return distanceMeters <= 0 ? 0 : (int) Math.round(elapsedMs / distanceMeters);
    }
}
