package com.example.relay_apk.ui;

/**
 * Mutable holder for one arcade state. ArcadeSession.apply works on a copy, so the snapshot passed
 * in is never clamped.
 */
public final class ArcadeSnapshot {
    public String sessionId = "";
    public String mode = "classic";
    public String status = "waiting";
    public String quality = "unavailable";
    public String lastEvent = "none";
    public long startTimeMs;
    public long lastStrokeMs;
    public long lastSeenMs;
    public long lastEventMs;
    public long lastSampleMs;
    public int strokeCount;
    public int strokesPerMinute;
    public int score;
    public int count;
    public int capacity;
    public int power;
    public int streak;
    /**
     * Level and stage start at 1, the lowest value ArcadeSession.apply allows for them.
     */
    public int level = 1;
    public int stage = 1;
    public double speed;
    public boolean paused;

    /**
     * Copies field by field. A new field must be added here, or copies silently fall back to its
     * default.
     */
    public final ArcadeSnapshot copy() {
        ArcadeSnapshot arcadeSnapshot = new ArcadeSnapshot();
        arcadeSnapshot.sessionId = this.sessionId;
        arcadeSnapshot.mode = this.mode;
        arcadeSnapshot.status = this.status;
        arcadeSnapshot.quality = this.quality;
        arcadeSnapshot.lastEvent = this.lastEvent;
        arcadeSnapshot.startTimeMs = this.startTimeMs;
        arcadeSnapshot.lastStrokeMs = this.lastStrokeMs;
        arcadeSnapshot.lastSeenMs = this.lastSeenMs;
        arcadeSnapshot.lastEventMs = this.lastEventMs;
        arcadeSnapshot.lastSampleMs = this.lastSampleMs;
        arcadeSnapshot.strokeCount = this.strokeCount;
        arcadeSnapshot.strokesPerMinute = this.strokesPerMinute;
        arcadeSnapshot.score = this.score;
        arcadeSnapshot.count = this.count;
        arcadeSnapshot.capacity = this.capacity;
        arcadeSnapshot.power = this.power;
        arcadeSnapshot.streak = this.streak;
        arcadeSnapshot.level = this.level;
        arcadeSnapshot.stage = this.stage;
        arcadeSnapshot.speed = this.speed;
        arcadeSnapshot.paused = this.paused;
        return arcadeSnapshot;
    }
}
