/*
 * Keeps the latest speed, cadence and power samples plus running sums for averages, all guarded by
 * the tracker's monitor. recordSample feeds the cadence slot and the sums. sampleAt turns the
 * stored samples into a CyclingTelemetry and drops anything outside the 5-second window. snapshot
 * turns the sums into rounded averages. The reset methods replace samples with all-null snapshots,
 * so window checks find no timestamp.
 */
package app.ble;

public final class CpsTracker {
    public final long validityWindowMs;
    public long wattsSum;
    public long wattsCount;
    public long cadenceSum;
    public long cadenceCount;
    public CscLiveSnapshot powerSample;
    public CscLiveSnapshot cadenceSample;
    public Long lastSampleTime;
    public CpsLiveSnapshot lastMeasurement;
    public Long lastStaleTime;

    public CpsTracker() {
        this.validityWindowMs = 5000L;
        this.powerSample = new CscLiveSnapshot(null, null, null, null, null);
        this.cadenceSample = new CscLiveSnapshot(null, null, null, null, null);
        this.lastMeasurement = new CpsLiveSnapshot(null, null, null);
    }

    /**
     * A sample counts only if it has a time, is not in the future and is under 5000 ms old: a
     * sample at 1,000 is valid at 5,999 but not at 6,000.
     */
    public static boolean isWithinWindow(long nowMs, CpsTracker tracker, Long sampleTime) {
        return sampleTime != null && nowMs >= sampleTime && nowMs - sampleTime < tracker.validityWindowMs;
    }

    public synchronized CyclingAverages snapshot() {
        Integer avgPower = null;
        if (this.wattsCount > 0L) {
            // Kotlin roundToInt rounds ties upward, e.g. sum 601 over 4 samples is 150.25, giving
            // 150; no samples yields null.
            avgPower = kotlin.math.MathKt.roundToInt((double) this.wattsSum / this.wattsCount);
        }

        Integer avgCadence = null;
        if (this.cadenceCount > 0L) {
            avgCadence = kotlin.math.MathKt.roundToInt((double) this.cadenceSum / this.cadenceCount);
        }

        return new CyclingAverages(avgPower, avgCadence);
    }

    public synchronized CyclingTelemetry sampleAt(long nowMs) {
        Double wheelSpeedKmh = null;
        if (isWithinWindow(nowMs, this, this.powerSample.speedAtElapsedMs)) {
            wheelSpeedKmh = this.powerSample.speedKmh;
        }

        Double cadenceRpm = null;
        if (isWithinWindow(nowMs, this, this.cadenceSample.cadenceAtElapsedMs)) {
            cadenceRpm = this.cadenceSample.cadenceRpm;
        }

        Integer cadenceRounded = null;
        if (cadenceRpm != null) {
            cadenceRounded = kotlin.math.MathKt.roundToInt(cadenceRpm.doubleValue());
        }

        Integer cpsWatts = null;
        if (isWithinWindow(nowMs, this, this.lastMeasurement.atElapsedMs)) {
            cpsWatts = this.lastMeasurement.watts;
        }

        PowerScope powerScope = null;
        if (cpsWatts != null) {
            powerScope = this.lastMeasurement.scope;
        }

        // Age is computed from the measurement time but returned only when the watts themselves
        // passed the window check.
        Long powerAge = null;
        if (this.lastMeasurement.atElapsedMs != null) {
            powerAge = nowMs - this.lastMeasurement.atElapsedMs;
        }

        Long cpsPowerAgeMs = null;
        if (cpsWatts != null) {
            cpsPowerAgeMs = powerAge;
        }

        return new CyclingTelemetry(wheelSpeedKmh,
                cadenceRounded,
                cpsWatts,
                powerScope,
                cpsPowerAgeMs);
    }

    public synchronized void resetMeasurement() {
        this.lastMeasurement = new CpsLiveSnapshot(null, null, null);
    }

    /**
     * Clears only the power and cadence samples; lastMeasurement and the sums are kept.
     */
    public synchronized void resetAll() {
        this.resetPower();
        this.resetCadence();
    }

    public synchronized void resetCadence() {
        this.cadenceSample = new CscLiveSnapshot(null, null, null, null, null);
    }

    public synchronized void resetPower() {
        this.powerSample = new CscLiveSnapshot(null, null, null, null, null);
    }

    public synchronized void recordSample(CscLiveSnapshot sample, boolean frontDeviceOrder) {
        // Every sample replaces the cadence slot, even one that is not counted in the sums.
        this.cadenceSample = sample;

        Integer cadenceRounded = null;
        if (sample.cadenceRpm != null) {
            cadenceRounded = kotlin.math.MathKt.roundToInt(sample.cadenceRpm);
        }

        var sampleTime = sample.cadenceAtElapsedMs;
        // Each sample timestamp is counted towards the average only once.
        if (sampleTime != null && !sampleTime.equals(this.lastSampleTime)) {
            // Counting also needs frontDeviceOrder and a rounded value in the inclusive range 0 to
            // 250; e.g. 251 is skipped, but its time is still recorded below.
            if (frontDeviceOrder && cadenceRounded != null) {
                var cadenceRange = new kotlin.ranges.IntRange(0, 250);
                if (cadenceRange.contains(cadenceRounded.intValue())) {
                    this.wattsSum = this.wattsSum + cadenceRounded;
                    this.wattsCount = this.wattsCount + 1L;
                }
            }

            this.lastSampleTime = sampleTime;
        }
    }
}
