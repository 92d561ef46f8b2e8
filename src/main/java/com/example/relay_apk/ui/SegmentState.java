package com.example.relay_apk.ui;

/**
 * Mutable display state for one segment. The tracking times use -1 to mean not yet set.
 */
public final class SegmentState {
    public boolean active;
    public String key;
    public String title;
    public String subtitle;
    public String status;
    public long startMs;
    public long endMs;
    public long offsetMs;
    public long lastEventMs;
    public int lapIndex;
    public int laneIndex;
    public double currentX;
    public double targetX;
    public double currentY;
    public double targetY;
    public boolean paused;
    public long segStartMs;
    public long segEndMs;
    public long lapStartMs;
    public long lapEndMs;

    /**
     * Puts the marker back at the centre position (500, 150), with lastEventMs -1 and tracking
     * cleared.
     */
    public final void reset() {
        active = false;
        key = "";
        title = "";
        subtitle = "";
        startMs = 0;
        endMs = 0;
        offsetMs = 0;
        lapIndex = 0;
        laneIndex = 0;
        currentX = 500;
        targetX = 500;
        currentY = 150;
        targetY = 150;
        resetTracking();
        lastEventMs = -1;
    }

    /**
     * Clears only the tracking window. The -1 bounds make isWithinWindow false and
     * progressFraction 0.
     */
    public final void resetTracking() {
        paused = false;
        segStartMs = -1;
        segEndMs = -1;
        lapStartMs = -1;
        lapEndMs = -1;
        status = "none";
    }

    public final void copyFrom(ArcadeSnapshot game) {
        title = game.quality;
        // The key joins stage and power, e.g. stage 3 with power 7 gives "3:7".
        key = game.stage + ":" + game.power;
        startMs = game.startTimeMs;
        endMs = game.lastEventMs;
        lapIndex = game.count;
        laneIndex = game.power;
    }

    public final void updatePositions(ArcadeSnapshot game) {
        // lastSampleMs is clamped to [0, 1e12] ms before being turned into seconds.
        double seconds = Math.max(0, Math.min(1_000_000_000_000.0, game.lastSampleMs)) / 1000.0;
        // stage % 3 shifts the lane by -95, 0 or +95 around 500. For example, stage 4 gives 500.
        double baseX = 500 + (game.stage % 3 - 1) * 95;
        targetX = baseX + Math.sin(game.power * 0.31 + (game.stage * 0.71 + 0.65 * seconds)) * 42;
        // Every fifth stage sits at 155, the others at 140, each drifting ±12.
        double baseY = game.stage % 5 == 0 ? 155 : 140;
        targetY = baseY + Math.sin(seconds * 0.48 + game.stage * 0.39) * 12;
    }

    public static boolean isWithinWindow(long timestamp, long startMs, long durationMs) {
        // The window is half-open, [startMs, startMs + durationMs). A negative startMs means unset
        // and gives false.
        return startMs >= 0 && timestamp >= startMs && timestamp - startMs < durationMs;
    }

    public static double progressFraction(long timestamp, long startMs, long durationMs) {
        if (startMs < 0 || timestamp < startMs) {
            return 0;
        }
        // Clamped to [0, 1]. For example, 250 ms into a 1000 ms window gives 0.25.
        return Math.max(0, Math.min(1, (timestamp - startMs) / (double) durationMs));
    }
}
