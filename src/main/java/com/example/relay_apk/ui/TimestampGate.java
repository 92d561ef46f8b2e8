/*
 * Guards two long values under the object lock, and the methods read them in different ways.
 * acquire hands out lastRequested, records it in lastCommitted and blocks further acquire calls
 * until release is given the matching state. acknowledge stores a value and sets lastRequested to
 * -1, which makes isDue false. offerFix instead uses lastRequested as the start of a segment and
 * lastCommitted as the last accepted fix time in nanoseconds. mode only affects what reset
 * restores.
 */
package com.example.relay_apk.ui;

import app.upload.CacheEntryState;

public final class TimestampGate {
    public final int mode;
    public long lastRequested;
    public long lastCommitted;

    /**
     * Both values start at 0 with this constructor.
     */
    public TimestampGate(int mode) {
        this.mode = mode;
    }

    public TimestampGate() {
        this.mode = 3;
        this.lastRequested = 1L;
        this.lastCommitted = 0L;
    }

    /**
     * Mode 1 resets both fields to -1, which makes isDue and acknowledge refuse. Mode 3 resets
     * lastRequested to 1 and lastCommitted to 0. Other modes reset to 0.
     */
    public void reset() {
        switch (this.mode) {
            case 1:
                synchronized (this) {
                    this.lastCommitted = -1L;
                    this.lastRequested = -1L;
                }
                break;
            default:
                synchronized (this) {
                    this.lastCommitted = 0L;
                    this.lastRequested = this.mode == 3 ? 1L : 0L;
                }
                break;
        }
    }

    public synchronized boolean isDue(long nowMs) {
        // For example, lastRequested 1000 gives true from nowMs 6000. A negative lastRequested, or
        // a nowMs before it, gives false.
        return this.lastRequested >= 0L && nowMs >= this.lastRequested && nowMs - this.lastRequested >= 5000L;
    }

    // Hands out the next sequence number unless one is still outstanding.
    public synchronized CacheEntryState acquire() {
        // A nonzero lastCommitted means a value is still outstanding, so a state carrying 0 is
        // returned instead of a new number.
        if (this.lastCommitted != 0L) {
            return new CacheEntryState(0L, false, true);
        }
        long current = this.lastRequested;
        this.lastRequested = current + 1L;
        // If the increment overflows to zero or below, numbering restarts at 1; Long.MAX_VALUE is
        // followed by 1.
        if (this.lastRequested <= 0L) {
            this.lastRequested = 1L;
        }
        this.lastCommitted = current;
        return new CacheEntryState(current, true, false);
    }

    public synchronized void acknowledge(long seconds) {
        // Ignores negative values, a gate holding -1, and values below lastRequested; with
        // lastRequested 5, the value 4 is refused and 5 is taken.
        if (seconds < 0L || this.lastRequested < 0L || seconds < this.lastRequested) {
            return;
        }
        this.lastCommitted = seconds;
        this.lastRequested = -1L;
    }

    public synchronized boolean release(CacheEntryState state) {
        // Only an allowed state whose nonzero expiresAtMs equals lastCommitted is accepted;
        // clearing lastCommitted then lets acquire hand out again.
        if (!state.allowed
                || state.expiresAtMs == 0L
                || this.lastCommitted != state.expiresAtMs) {
            return false;
        }
        this.lastCommitted = 0L;
        return true;
    }

    /**
     * Mode 0, so reset later returns both values to 0.
     */
    public TimestampGate(long lastRequested, long lastCommitted) {
        this.mode = 0;
        this.lastRequested = lastRequested;
        this.lastCommitted = lastCommitted;
    }

    public synchronized void offerFix(double speed, long elapsedRealtimeNs, String provider) {
        // Rejects timestamps that are not positive or not later than the last fix, and speeds that
        // are NaN, infinite, negative or above 60.
        if (elapsedRealtimeNs <= 0L
                || elapsedRealtimeNs <= this.lastCommitted
                || !Double.isFinite(speed)
                || speed < 0.0
                || speed > 60.0) {
            return;
        }
        // Only the "gps" and "fused" providers are accepted.
        boolean gps = "gps".equals(provider);
        boolean platform = "fused".equals(provider);
        if (!gps && !platform) {
            return;
        }
        // A gap of more than 15 s starts a new segment.
        if (this.lastCommitted == 0L
                || elapsedRealtimeNs - this.lastCommitted > 15_000_000_000L) {
            this.lastRequested = elapsedRealtimeNs;
        }
        this.lastCommitted = elapsedRealtimeNs;
    }
}
