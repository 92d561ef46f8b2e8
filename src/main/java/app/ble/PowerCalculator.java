/*
 * Checks speed updates and keeps the last accepted timestamp.
 */
package app.ble;

public final class PowerCalculator {
    public long lastEventTime;

    public PowerCalculator() {
        this.lastEventTime = -1L;
    }

    /**
     * The initial -1 sets every bit, so both checks are true until a timestamp is accepted.
     */
    public boolean hasCrankRevolutionData() {
        return (this.lastEventTime & 8L) != 0L;
    }

    public boolean hasAdvancedFlag() {
        return (this.lastEventTime & 8192L) != 0L;
    }

    public synchronized SpeedUpdate createMeasurement(double speed, int flags, long timestamp, boolean allowFlagFive) {
        // Only flags 2, 3 and 5 yield an update. They need a timestamp within 0..2^31-1 and a
        // finite speed within 0..Integer.MAX_VALUE; flag 5 also needs allowFlagFive and a
        // timestamp that differs from the last one.
        switch (flags) {
            case 0:
            case 1:
            case 4:
                break;
            case 2:
            case 3:
            case 5:
                if (timestamp >= 0L && timestamp < 2147483648L) {
                    if (Double.isInfinite(speed) || Double.isNaN(speed)) return null;
                    if (speed < 0.0 || speed > 2.147483647E9) return null;
                    if (flags == 5) {
                        if (!allowFlagFive || timestamp == this.lastEventTime) return null;
                    }
                    this.lastEventTime = timestamp;
                    // rint rounds ties to even: 2.5 gives 2 and 3.5 gives 4.
                    long roundedSpeed = (long) Math.rint(speed);
                    return new SpeedUpdate(flags, timestamp, roundedSpeed);
                }
                break;
            default:
                break;
        }
        return null;
    }

    public PowerCalculator(int ignored) {
    }
}
