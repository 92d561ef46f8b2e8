package progress;

import com.example.relay_apk.ui.RacerPoint;

/**
 * The virtual race shown beside an indoor ride: the latest race state (a TrainingSessionState) and
 * whether it is complete enough to draw. It also places the rivals on the perspective track.
 */
public final class Leaderboard {
    /** The player's row on the track; rivals are placed relative to it. */
    public static final float PLAYER_ROW = 510f;
    /** Metres of gap that span the track from the player's row up to the horizon. */
    public static final double VISIBLE_AHEAD_M = 60d;

    public Object state;
    public boolean ready;

    public void reset() {
        ready = false;
        state = new com.example.relay_apk.ui.TrainingSessionState();
    }

    public boolean hasState() {
        return ready && state != null;
    }

    /**
     * Rival lane 0, 1 or 2 at gapMeters ahead of the player (negative: behind). The row moves up
     * toward the horizon (140) as the gap grows; the lane spreads with depth like the track lines.
     * A rival outside the track rows is not visible; within 3 m it is highlighted.
     */
    public static RacerPoint rivalPoint(int lane, double gapMeters) {
        double gap = Double.isFinite(gapMeters) ? gapMeters : VISIBLE_AHEAD_M * 2;
        float row = (float) (PLAYER_ROW - gap * (PLAYER_ROW - 140f) / VISIBLE_AHEAD_M);
        boolean visible = row >= 140f && row <= 620f;
        float depth = Math.max(0f, Math.min(1f, (row - 140f) / 480f));
        float side = (lane - 1) * 0.25f;
        float x = side * (depth * 660f + 280f) + 500f;
        float scale = 0.45f + depth * 0.7f;
        return new RacerPoint(x, row, scale, visible, Math.abs(gap) < 3d);
    }
}
