/*
 * Read-only snapshot of a game's progress, taken either live from a GameSession with a
 * caller-given bucket label or back from a stored RunRecord.
 */
package app.workout;

public final class RunSnapshot {
    public final int position;
    public final double estimate;
    public final double velocity;
    public final double distance;
    public final String status;
    public final int recoverySeconds;
    public final long elapsed;
    public final String label;
    public final int phase;
    public final long steps;
    public final int countdown;
    public final long elapsedMs;
    public final String outcome;
    public final String reason;

    public RunSnapshot(GameSession session, String bucket) {
        int selected = session.pickupCount;
        this.position = selected;
        // Only phase 0 with fewer than three pickups gets an estimate: with pickupCount 1 and
        // pickupProgress 90,000, GameSession.clamp receives 1.5 - 1 = 0.5.
        this.estimate = session.phase() == 0 && selected < 3
                ? GameSession.clamp((session.pickupProgress / 60_000.0) - selected, 1.0)
                : 0.0;
        this.velocity = session.gapDistance;
        this.distance = session.effort;
        this.status = session.retryRemaining > 0L ? "recovering" : "active";
        // Rounds milliseconds up to whole seconds: 1 ms gives 1, 1,001 ms gives 2, and 0 gives 0.
        this.recoverySeconds = (int) ((session.retryRemaining + 999L) / 1_000L);
        this.elapsed = session.eventCount;
        this.label = bucket;
        this.phase = session.phase();
        // Groups segments in threes counted from 1: segmentCount 0 to 2 gives 1, and 3 gives 2.
        this.steps = (session.segmentCount / 3L) + 1L;
        // Only mode 3 counts down, from 180 at segmentElapsed 0 to 179 at 1,000 ms.
        this.countdown = session.mode == 3 ? (int) ((180_999L - session.segmentElapsed) / 1_000L) : 0;
        this.elapsedMs = session.segmentElapsed;
        this.outcome = session.completed ? "succeeded" : "active";
        this.reason = session.segmentResult;
    }

    public RunSnapshot(RunRecord row) {
        this.position = row.sourceMode;
        this.estimate = row.estimate;
        this.velocity = row.velocity;
        this.distance = row.distance;
        this.status = row.status;
        this.recoverySeconds = row.recoverySeconds;
        this.elapsed = row.elapsed;
        // The row keeps no label, so a rebuilt snapshot always reads "none".
        this.label = "none";
        this.phase = row.phase;
        this.steps = row.steps;
        this.countdown = row.countdown;
        this.elapsedMs = row.elapsedMs;
        this.outcome = row.outcome;
        this.reason = row.reason;
    }
}
