package app.workout;

/**
 * One indoor machine reading as the game engines read it: the session and activity clocks,
 * whether it is paused or connected, and speed-or-power, heart rate and cadence with the time
 * each was observed (-1 when unknown). Each engine reads the fields under its own names, so the
 * same value is kept under each of them.
 */
public final class SensorSample {
    public final long monotonicClock;
    public final long monoClock;
    public final long sequence;
    public final long activityClock;
    public final long clock;
    public final long nowMs;
    public final long elapsedMs;
    public final boolean paused;
    public final boolean stopped;
    public final boolean connected;
    public final boolean valid;
    public final boolean ready;
    public final double power;
    public final double speed;
    public final long powerTime;
    public final long speedTime;
    public final long speedMs;
    public final double heartRate;
    public final double incline;
    public final long heartTime;
    public final long inclineMs;
    public final double cadence;
    public final double rate;
    public final long cadenceTime;
    public final long cadenceMs;
    public final long rateClock;

    public SensorSample(long monotonicClock, long activityClock, boolean paused, boolean connected,
                        double speedOrPower, long speedOrPowerTime, double heartRate, long heartTime,
                        double cadence, long cadenceTime) {
        this.monotonicClock = this.monoClock = this.sequence = monotonicClock;
        this.activityClock = this.clock = this.nowMs = this.elapsedMs = activityClock;
        this.paused = this.stopped = paused;
        this.connected = this.valid = this.ready = connected;
        this.power = this.speed = speedOrPower;
        this.powerTime = this.speedTime = this.speedMs = speedOrPowerTime;
        this.heartRate = this.incline = heartRate;
        this.heartTime = this.inclineMs = heartTime;
        this.cadence = this.rate = cadence;
        this.cadenceTime = this.cadenceMs = this.rateClock = cadenceTime;
    }
}
