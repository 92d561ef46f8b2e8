package app.ble;

/**
 * Holds the latest wheel and crank values. snapshot hides any value older than windowMillis, which
 * is 5000 ms.
 */
public final class SampleWindow {
    public final long windowMillis;
    public final CscCalculator calculator;
    public Double speedKmh;
    public Double cadenceRpm;
    public CscFeature feature;
    public Long speedUpdatedAt;
    public Long cadenceUpdatedAt;
    public Long lastSampleAt;

    public SampleWindow(Integer wheelMm) {
        windowMillis = 5000L;
        calculator = new CscCalculator(wheelMm);
    }

    // A sample counts only if it is not in the future and younger than the window
    public static boolean isFresh(long now, SampleWindow owner, Long timestamp) {
        return timestamp != null && now >= timestamp && now - timestamp < owner.windowMillis;
    }

    /**
     * Each value is checked against its own timestamp. With now 12000, speedUpdatedAt 6000 is 6000 ms
     * old and is dropped, while cadenceUpdatedAt 9000 is 3000 ms old and is kept.
     */
    public final CscLiveSnapshot snapshot(long now) {
        SampleWindow owner = this;
        Double speedKmh = isFresh(now, owner, owner.speedUpdatedAt) ? owner.speedKmh : null;
        Double cadenceRpm = isFresh(now, owner, owner.cadenceUpdatedAt) ? owner.cadenceRpm : null;
        Long wt = isFresh(now, owner, owner.speedUpdatedAt) ? owner.speedUpdatedAt : null;
        Long ct = isFresh(now, owner, owner.cadenceUpdatedAt) ? owner.cadenceUpdatedAt : null;
        Long lu = isFresh(now, owner, owner.lastSampleAt) ? owner.lastSampleAt : null;
        return new CscLiveSnapshot(speedKmh, cadenceRpm, wt, ct, lu);
    }
}
