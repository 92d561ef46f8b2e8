package app.zones;

/** Heart rate zones of one run under its frozen maximum: time in each zone and the zone bounds. */
public final class HeartRateLockZone {
    public final int maxHeartRate;
    public final String note;
    public final long[] zoneSeconds;
    public final int[] zoneMin;
    public final int[] zoneMax;

    public HeartRateLockZone(int maxHeartRate, String note, long[] zoneSeconds, int[] zoneMin, int[] zoneMax) {
        this.maxHeartRate = maxHeartRate;
        this.note = note;
        this.zoneSeconds = zoneSeconds;
        this.zoneMin = zoneMin;
        this.zoneMax = zoneMax;
    }
}
