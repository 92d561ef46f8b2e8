package com.example.relay_apk.ui;

/**
 * A shot waiting to be fired: its id, the stroke time it may fire from, the time after which it is
 * dropped and the fire rate (shots per second) that spaces shots launched together.
 */
public final class QueuedShot {
    public final long id;
    public final long startMs;
    public final long expiresMs;
    public final double rate;

    public QueuedShot(long id, long startMs, long expiresMs, double rate) {
        this.id = id;
        this.startMs = startMs;
        this.expiresMs = expiresMs;
        this.rate = rate;
    }
}
