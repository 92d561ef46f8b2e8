/*
 * Keeps a checked copy of the latest arcade snapshot and turns increases in its shot and event
 * sequence numbers into queued shots and a recent event label. apply copies the incoming snapshot,
 * maps the variant and clamps the numbers, and decides from the source whether the feed is live.
 * It then compares epoch and variant with the current snapshot to detect a new session.
 * lastStrokeTime and lastEventTime hold the highest shot and event sequence applied so far. A new
 * session only re-bases them, so the first snapshot of a session never queues shots or sets an
 * event. isActive and isRecent are read-side checks, and isRecent relies on the caller keeping
 * nowMs up to date.
 */
package com.example.relay_apk.ui;

public final class ArcadeSession {
    public long lastEventTime;
    public int shotCount;
    public int queuedCount;
    public long nowMs = -1L;
    public boolean hasSnapshot;
    public boolean live;
    public boolean motionActive;
    public long lastStrokeTime;
    public ArcadeSnapshot current = new ArcadeSnapshot();
    public final ShotSpawn[] shots = new ShotSpawn[16];
    public final QueuedShot[] queued = new QueuedShot[16];
    public long eventMs = -1L;
    public String lastEvent = "none";

    /**
     * Bounds value to the range [min, max]; for example clamp(150, 0, 100) is 100 and clamp(-3, 0,
     * 100) is 0. If min is greater than max, the result is min.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Clearing hasSnapshot makes the next accepted apply count as a new session. motionActive and
     * nowMs are left unchanged.
     */
    public final void reset() {
        this.clearShots();
        this.current = new ArcadeSnapshot();
        this.lastStrokeTime = 0L;
        this.lastEventTime = 0L;
        this.hasSnapshot = false;
        this.live = false;
    }

    public final void apply(ArcadeSnapshot incoming, boolean rpgEnabled, boolean trustedSource) {
        // Without an epoch there is no session to compare against, so all state is dropped.
        if (incoming == null || incoming.epoch == null || incoming.epoch.isEmpty()) {
            this.reset();
            return;
        }
        // Clamping works on the copy, so the caller's snapshot keeps its raw values.
        ArcadeSnapshot next = incoming.copy();
        // Any variant other than rower_rpg, or rower_rpg while rpgEnabled is false, becomes
        // classic.
        next.variant = "rower_rpg".equals(next.variant) && rpgEnabled ? "rower_rpg" : "classic";
        // With trustedSource, only the source "example" is live; otherwise only the three listed
        // sources are.
        this.live = trustedSource ? "example".equals(next.source) : "stroke_count".equals(next.source) || "cadence_estimate".equals(next.source) || "steady_effort".equals(next.source);
        // An untrusted "unavailable" source that is not active is still accepted, with live false,
        // so the waiting view can show its values. Any other source that is not live resets.
        boolean unavailableIdle = !trustedSource && "unavailable".equals(next.source) && !"active".equals(next.state);
        if (!this.live && !unavailableIdle) {
            this.reset();
            return;
        }
        // targetMaxHp is clamped before targetHp, so targetHp never exceeds it; for example max
        // 500 with hp 800 gives hp 500.
        next.energyPercent = ArcadeSession.clamp(next.energyPercent, 0, 100);
        next.combo = ArcadeSession.clamp(next.combo, 0, 9999);
        next.targetMaxHp = ArcadeSession.clamp(next.targetMaxHp, 0, 1000000);
        next.targetHp = ArcadeSession.clamp(next.targetHp, 0, next.targetMaxHp);
        next.level = ArcadeSession.clamp(next.level, 1, 9999);
        next.wave = ArcadeSession.clamp(next.wave, 1, 999999);
        next.xp = Math.max(0, next.xp);
        // NaN or infinite rates become 0; finite rates are bounded to 0..12.
        next.fireRate = Double.isFinite(next.fireRate) ? Math.max(0.0, Math.min(12.0, next.fireRate)) : 0.0;
        next.shotSequence = Math.max(0L, next.shotSequence);
        next.eventSequence = Math.max(0L, next.eventSequence);
        // A session is new on the first snapshot after a reset or when the epoch or variant
        // changes.
        boolean newSession = !this.hasSnapshot || !next.epoch.equals(this.current.epoch) || !next.variant.equals(this.current.variant);
        if (newSession) {
            this.clearShots();
            // The incoming sequences become the baseline, so the deltas already in this snapshot
            // are not replayed as shots or events.
            this.lastStrokeTime = next.shotSequence;
            this.lastEventTime = next.eventSequence;
            this.hasSnapshot = true;
        }
        // Ignore snapshots older than what was already applied.
        if (!newSession && (next.shotSequence < this.lastStrokeTime || next.eventSequence < this.lastEventTime)) {
            // A stale snapshot leaves current unchanged, but it still clears queued shots and the
            // last event.
            this.clearShots();
            return;
        }
        this.current = next;
        // Outside "active", the baselines still advance and queued shots are dropped, so strokes
        // counted while paused are never fired later.
        if (!"active".equals(next.state)) {
            this.lastStrokeTime = Math.max(this.lastStrokeTime, next.shotSequence);
            this.lastEventTime = Math.max(this.lastEventTime, next.eventSequence);
            this.clearShots();
            return;
        }
        if (!newSession && next.shotSequence > this.lastStrokeTime) {
            // At most 16 shots per snapshot; a negative shotsDelta queues none.
            long strokes = Math.min(16, Math.max(0, next.shotsDelta));
            boolean strokeBased = trustedSource || "stroke_count".equals(next.source) || "cadence_estimate".equals(next.source);
            // Queuing needs rower_rpg, a stroke-based or trusted source, a positive fire rate and
            // an expiry 0 to 300 ms after atElapsedMs. For example, at 1000 an expiry of 1250
            // passes and 1400 does not.
            if ("rower_rpg".equals(next.variant) && strokeBased && next.fireRate > 0.0 && next.atElapsedMs >= 0L && next.shotExpiresAtElapsedMs >= next.atElapsedMs && next.shotExpiresAtElapsedMs - next.atElapsedMs <= 300L) {
                long remaining = strokes;
                while (remaining > 0L) {
                    // Keep at most 16 samples, dropping the oldest.
                    if (this.queuedCount == 16) {
                        --this.queuedCount;
                        System.arraycopy(this.queued, 1, this.queued, 0, this.queuedCount);
                    }
                    // Each id is the shot sequence modulo 1e9, times 32, plus the shot's index in
                    // this batch; sequence 5 with 3 strokes gives 160, 161 and 162.
                    this.queued[this.queuedCount++] = new QueuedShot(next.shotSequence % 1000000000L * 32L + strokes - remaining, next.atElapsedMs, next.shotExpiresAtElapsedMs, next.fireRate);
                    --remaining;
                }
            }
            // The baseline moves even when the conditions above fail, so those strokes are never
            // queued afterwards.
            this.lastStrokeTime = next.shotSequence;
        }
        if (!newSession && next.eventSequence > this.lastEventTime) {
            // Unknown event keys are shown as "none", but eventMs and lastEventTime still advance.
            this.lastEvent = "rhythm".equals(next.eventKey) || "energy_burst".equals(next.eventKey) || "shot".equals(next.eventKey) || "target_clear".equals(next.eventKey) || "level_up".equals(next.eventKey) || "resume".equals(next.eventKey) || "rest".equals(next.eventKey) ? next.eventKey : "none";
            this.eventMs = next.atElapsedMs;
            this.lastEventTime = next.eventSequence;
        }
    }

    public final boolean isActive() {
        // All three must hold: the caller-set motion flag, a live source, and an "active" state.
        return this.motionActive && this.live && "active".equals(this.current.state);
    }

    public final void clearShots() {
        for (int index = 0; index < 16; ++index) {
            this.shots[index] = null;
            this.queued[index] = null;
        }
        // Both counters return to 0 after every slot is nulled. Resetting eventMs to -1 makes
        // isRecent false.
        int shotCount = 0;
        this.shotCount = shotCount;
        this.queuedCount = shotCount;
        this.lastEvent = "none";
        this.eventMs = -1L;
    }

    public final boolean isRecent() {
        // True for 900 ms after the event, both ends included; eventMs 2000 gives true for nowMs
        // 2000 to 2900. A nowMs before eventMs, such as its initial -1, gives false.
        return this.eventMs >= 0L && this.nowMs >= this.eventMs && this.nowMs - this.eventMs <= 900L;
    }
}
