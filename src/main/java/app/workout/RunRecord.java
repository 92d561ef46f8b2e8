/*
 * Serializable flat row that merges game totals passed as arguments with the fields of a
 * RunSnapshot and three strings taken from a RelayCallback. RunSnapshot has a constructor that
 * rebuilds a snapshot from this row, reading back the fields copied here from progress.
 */
package app.workout;

import java.io.Serializable;

public final class RunRecord implements Serializable {
    public final int sourceMode;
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
    public final int kind;
    public final int variant;
    public final int tier;
    public final long runId;
    public final int combo;
    public final int kills;
    public final int xp;
    public final int level;
    public final boolean simulated;
    public final double avgPower;
    public final int score;
    public final String theme;
    public final double speedEstimate;
    public final long endedAt;
    public final boolean virtualOnly;
    public final String owner;
    public final boolean hasDistance;
    public final String outcomeCopy;
    public final String reasonCopy;
    public final String sourceTag;
    public final String notes;
    public final double ratio;
    public final boolean flagged;
    public final String tagA;
    public final String tagB;
    public final String tagC;

    public RunRecord(int kind, int variant, int tier, long runId, int combo, int kills, int xp,
                     int level, boolean simulated, double avgPower, int score, String theme,
                     double speedEstimate, long endedAt, boolean virtualOnly, String owner,
                     boolean hasDistance, String outcome, String reason, double distance,
                     boolean simulatedFlag, RelayCallback metrics, RunSnapshot progress) {
        this.kind = kind;
        this.variant = variant;
        this.tier = tier;
        this.runId = runId;
        this.combo = combo;
        this.kills = kills;
        this.xp = xp;
        this.level = level;
        this.simulated = simulated;
        this.avgPower = avgPower;
        this.score = score;
        this.theme = theme;
        this.speedEstimate = speedEstimate;
        this.endedAt = endedAt;
        this.virtualOnly = virtualOnly;
        this.owner = owner;
        this.hasDistance = hasDistance;
        // Fields from progress keep the snapshot's values, with position stored as sourceMode; a
        // null progress or metrics throws NullPointerException.
        this.sourceMode = progress.position;
        this.estimate = progress.estimate;
        this.velocity = progress.velocity;
        this.distance = progress.distance;
        this.status = progress.status;
        this.recoverySeconds = progress.recoverySeconds;
        this.elapsed = progress.elapsed;
        this.label = progress.label;
        this.phase = progress.phase;
        this.steps = progress.steps;
        this.countdown = progress.countdown;
        this.elapsedMs = progress.elapsedMs;
        this.outcome = progress.outcome;
        this.reason = progress.reason;
        // outcomeCopy and reasonCopy repeat the snapshot's outcome and reason, whereas sourceTag
        // and notes below take the outcome and reason arguments, which may differ.
        this.outcomeCopy = this.outcome;
        this.reasonCopy = this.reason;
        this.sourceTag = outcome;
        this.notes = reason;
        // The distance argument lands in ratio because the distance field already holds
        // progress.distance; likewise simulatedFlag lands in flagged, apart from simulated.
        this.ratio = distance;
        this.flagged = simulatedFlag;
        // Each of the callback's label, token and target must be a String or null, else the cast
        // throws ClassCastException; RelayCallback.EMPTY gives three empty strings.
        this.tagA = (String) metrics.label;
        this.tagB = (String) metrics.token;
        this.tagC = (String) metrics.target;
    }

}
