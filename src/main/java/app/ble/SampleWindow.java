package app.ble;

import app.coach.CoachErrorHandler;

/**
 * Holds the latest wheel and crank values. snapshot hides any value older than windowMillis, which
 * is 5000 ms.
 */
public final class SampleWindow {
    public final long windowMillis;
    public final CoachErrorHandler wheelSize;
    public Double wheelSpeed;
    public Double crankCadence;
    public CscFeature feature;
    public Long wheelTime;
    public Long crankTime;
    public Long lastUpdate;

    public SampleWindow(Integer wheelMm) {
        windowMillis = 5000L;
        wheelSize = new CoachErrorHandler(wheelMm);
    }

    // A sample counts only if it is not in the future and younger than the window
    public static boolean isFresh(long now, SampleWindow owner, Long timestamp) {
        return timestamp != null && now >= timestamp && now - timestamp < owner.windowMillis;
    }

    /**
     * Each value is checked against its own timestamp. With now 12000, wheelTime 6000 is 6000 ms
     * old and is dropped, while crankTime 9000 is 3000 ms old and is kept.
     */
    public final CscLiveSnapshot snapshot(long now) {
        SampleWindow owner = this;
        Double wheelSpeed = isFresh(now, owner, owner.wheelTime) ? owner.wheelSpeed : null;
        Double crankCadence = isFresh(now, owner, owner.crankTime) ? owner.crankCadence : null;
        Long wt = isFresh(now, owner, owner.wheelTime) ? owner.wheelTime : null;
        Long ct = isFresh(now, owner, owner.crankTime) ? owner.crankTime : null;
        Long lu = isFresh(now, owner, owner.lastUpdate) ? owner.lastUpdate : null;
        return new CscLiveSnapshot(wheelSpeed, crankCadence, wt, ct, lu);
    }
}
