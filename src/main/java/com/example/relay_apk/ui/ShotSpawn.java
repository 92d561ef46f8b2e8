package com.example.relay_apk.ui;

/** A shot in flight in the rower game: its id and when it was fired (render clock, ms). */
public final class ShotSpawn {
    public final long id;
    public final long firedMs;

    public ShotSpawn(long id, long firedMs) {
        this.id = id;
        this.firedMs = firedMs;
    }
}
