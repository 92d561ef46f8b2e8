package com.example.relay_apk.ui;

/**
 * Holds the last accepted snapshot and up to 16 pending stroke samples. Both arrays are fixed at
 * 16 slots.
 */
public final class ArcadeSession {
    public long lastEventTime;
    public int sampleCount;
    public int writeIndex;
    public long nowMs = -1L;
    public boolean hasSnapshot;
    public boolean active;
    public boolean scoring;
    public long lastStrokeTime;
    public ArcadeSnapshot snapshot = new ArcadeSnapshot();
    public final TimestampGate[] strokeGates = new TimestampGate[16];
    public final ShotSpawn[] samples = new ShotSpawn[16];
    public long eventMs = -1L;
    public String lastEvent = "none";

    /**
     * For example clamp(150, 0, 100) is 100. If max is below min, min wins, so a capacity of 0
     * forces count to 0.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public final void reset() {
        this.clearSamples();
        this.snapshot = new ArcadeSnapshot();
        this.lastStrokeTime = 0L;
        this.lastEventTime = 0L;
        this.hasSnapshot = false;
        this.active = false;
    }

    public final void apply(ArcadeSnapshot incoming, boolean rpgEnabled, boolean trustedSource) {
        // A missing or empty session id drops all state.
        if (incoming == null || incoming.sessionId == null || incoming.sessionId.isEmpty()) {
            this.reset();
            return;
        }
        ArcadeSnapshot next = incoming.copy();
        // rower_rpg is kept only when rpgEnabled is set. Every other mode becomes classic.
        next.mode = "rower_rpg".equals(next.mode) && rpgEnabled ? "rower_rpg" : "classic";
        // A trusted source is active only with quality "example". Other sources accept three
        // qualities, and an idle "unavailable" snapshot is kept but inactive.
        this.active = trustedSource ? "example".equals(next.quality) : "stroke_count".equals(next.quality) || "cadence_estimate".equals(next.quality) || "steady_effort".equals(next.quality);
        boolean unavailableIdle = !trustedSource && "unavailable".equals(next.quality) && !"active".equals(next.status);
        if (!this.active && !unavailableIdle) {
            this.reset();
            return;
        }
        next.score = ArcadeSession.clamp(next.score, 0, 100);
        next.strokesPerMinute = ArcadeSession.clamp(next.strokesPerMinute, 0, 9999);
        next.capacity = ArcadeSession.clamp(next.capacity, 0, 1000000);
        // Count is clamped after capacity, so it never exceeds the clamped capacity.
        next.count = ArcadeSession.clamp(next.count, 0, next.capacity);
        next.level = ArcadeSession.clamp(next.level, 1, 9999);
        next.stage = ArcadeSession.clamp(next.stage, 1, 999999);
        next.streak = Math.max(0, next.streak);
        next.speed = Double.isFinite(next.speed) ? Math.max(0.0, Math.min(12.0, next.speed)) : 0.0;
        next.startTimeMs = Math.max(0L, next.startTimeMs);
        next.lastEventMs = Math.max(0L, next.lastEventMs);
        // A new session starts when nothing is held or when the id or mode changes. Its timestamps
        // become the baseline, so its first snapshot never spawns samples or events.
        boolean newSession = !this.hasSnapshot || !next.sessionId.equals(this.snapshot.sessionId) || !next.mode.equals(this.snapshot.mode);
        if (newSession) {
            this.clearSamples();
            this.lastStrokeTime = next.startTimeMs;
            this.lastEventTime = next.lastEventMs;
            this.hasSnapshot = true;
        }
        // Ignore snapshots older than what was already applied.
        if (!newSession && (next.startTimeMs < this.lastStrokeTime || next.lastEventMs < this.lastEventTime)) {
            this.clearSamples();
            return;
        }
        this.snapshot = next;
        // Snapshots that are not active are stored, the watermarks move forward and pending
        // samples are dropped.
        if (!"active".equals(next.status)) {
            this.lastStrokeTime = Math.max(this.lastStrokeTime, next.startTimeMs);
            this.lastEventTime = Math.max(this.lastEventTime, next.lastEventMs);
            this.clearSamples();
            return;
        }
        if (!newSession && next.startTimeMs > this.lastStrokeTime) {
            // Samples are added only when the start time advanced, with at most 16 strokes. The
            // last stroke must be seen within 300 ms, at positive speed, in rpg mode.
            long strokes = Math.min(16, Math.max(0, next.strokeCount));
            boolean strokeBased = trustedSource || "stroke_count".equals(next.quality) || "cadence_estimate".equals(next.quality);
            if ("rower_rpg".equals(next.mode) && strokeBased && next.speed > 0.0 && next.lastStrokeMs >= 0L && next.lastSeenMs >= next.lastStrokeMs && next.lastSeenMs - next.lastStrokeMs <= 300L) {
                long remaining = strokes;
                while (remaining > 0L) {
                    // Keep at most 16 samples, dropping the oldest.
                    if (this.writeIndex == 16) {
                        --this.writeIndex;
                        System.arraycopy(this.samples, 1, this.samples, 0, this.writeIndex);
                    }
                    // The id is (startTimeMs mod 1e9) times 32 plus the stroke index. Start
                    // 1000000123 with 3 strokes gives 3936, 3937 and 3938. The 16-stroke cap keeps
                    // the index below 32.
                    this.samples[this.writeIndex++] = new ShotSpawn(next.startTimeMs % 1000000000L * 32L + strokes - remaining, next.lastStrokeMs, next.lastSeenMs, next.speed);
                    --remaining;
                }
            }
            this.lastStrokeTime = next.startTimeMs;
        }
        if (!newSession && next.lastEventMs > this.lastEventTime) {
            // Unknown event names become "none". eventMs takes the stroke time, which isRecent
            // measures from.
            this.lastEvent = "rhythm".equals(next.lastEvent) || "energy_burst".equals(next.lastEvent) || "shot".equals(next.lastEvent) || "target_clear".equals(next.lastEvent) || "level_up".equals(next.lastEvent) || "resume".equals(next.lastEvent) || "rest".equals(next.lastEvent) ? next.lastEvent : "none";
            this.eventMs = next.lastStrokeMs;
            this.lastEventTime = next.lastEventMs;
        }
    }

    public final boolean isActive() {
        // Needs scoring, an accepted quality and active status all at once.
        return this.scoring && this.active && "active".equals(this.snapshot.status);
    }

    /**
     * Also clears the pending event, so any reset or stale snapshot cancels it.
     */
    public final void clearSamples() {
        for (int index = 0; index < 16; ++index) {
            this.strokeGates[index] = null;
            this.samples[index] = null;
        }
        int sampleCount = 0;
        this.sampleCount = sampleCount;
        this.writeIndex = sampleCount;
        this.lastEvent = "none";
        this.eventMs = -1L;
    }

    public final boolean isRecent() {
        // False until nowMs is set, because it starts at -1. With eventMs 5000, now 5900 is recent
        // and 5901 is not.
        return this.eventMs >= 0L && this.nowMs >= this.eventMs && this.nowMs - this.eventMs <= 900L;
    }
}
