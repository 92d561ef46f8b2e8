package com.example.relay_apk.ui;

/**
 * Mutable display state for one segment. The tracking times use -1 to mean not yet set.
 */
public final class SegmentState {
    public boolean tracking;
    public String targetKey;
    public String source;
    public String epoch;
    public String effect;
    public long shotSequence;
    public long eventSequence;
    public long effectSeed;
    public long renderMs;
    public int targetHp;
    public int kills;
    public double burstX;
    public double targetX;
    public double burstY;
    public double targetY;
    public boolean aiming;
    public long aimStartMs;
    public long hitMs;
    public long killMs;
    public long effectMs;

    /**
     * Puts the marker back at the centre position (500, 150), with renderMs -1 and tracking
     * cleared.
     */
    public final void reset() {
        tracking = false;
        targetKey = "";
        source = "";
        epoch = "";
        shotSequence = 0;
        eventSequence = 0;
        effectSeed = 0;
        targetHp = 0;
        kills = 0;
        burstX = 500;
        targetX = 500;
        burstY = 150;
        targetY = 150;
        resetTracking();
        renderMs = -1;
    }

    /**
     * Clears only the tracking window. The -1 bounds make isWithin false and
     * progress 0.
     */
    public final void resetTracking() {
        aiming = false;
        aimStartMs = -1;
        hitMs = -1;
        killMs = -1;
        effectMs = -1;
        effect = "none";
    }

    public final void copyFrom(ArcadeSnapshot game) {
        source = game.source;
        // The target key joins wave and kills, e.g. wave 3 with 7 kills gives "3:7".
        targetKey = game.wave + ":" + game.kills;
        shotSequence = game.shotSequence;
        eventSequence = game.eventSequence;
        targetHp = game.targetHp;
        kills = game.kills;
    }

    public final void updatePositions(ArcadeSnapshot game) {
        // activeSceneMillis is clamped to [0, 1e12] ms before being turned into seconds.
        double seconds = Math.max(0, Math.min(1_000_000_000_000.0, game.activeSceneMillis)) / 1000.0;
        // wave % 3 shifts the lane by -95, 0 or +95 around 500. For example, wave 4 gives 500.
        double baseX = 500 + (game.wave % 3 - 1) * 95;
        targetX = baseX + Math.sin(game.kills * 0.31 + (game.wave * 0.71 + 0.65 * seconds)) * 42;
        // Every fifth wave sits at 155, the others at 140, each drifting ±12.
        double baseY = game.wave % 5 == 0 ? 155 : 140;
        targetY = baseY + Math.sin(seconds * 0.48 + game.wave * 0.39) * 12;
    }

    public static boolean isWithin(long timestamp, long startMs, long durationMs) {
        // The window is half-open, [startMs, startMs + durationMs). A negative startMs means unset
        // and gives false.
        return startMs >= 0 && timestamp >= startMs && timestamp - startMs < durationMs;
    }

    public static double progress(long timestamp, long startMs, long durationMs) {
        if (startMs < 0 || timestamp < startMs) {
            return 0;
        }
        // Clamped to [0, 1]. For example, 250 ms into a 1000 ms window gives 0.25.
        return Math.max(0, Math.min(1, (timestamp - startMs) / (double) durationMs));
    }
}
