/*
 * Copies a WorkoutTracker's counters, together with the caller's state, source, time and fire
 * values, into final game-named fields when constructed, and toMap exports them as an ordered
 * key/value map. Later tracker changes don't alter a snapshot already taken.
 */
package app.workout;

import java.util.LinkedHashMap;

/** 本地游戏状态快照。 */
public final class GameSnapshot {
    public final String epoch;
    public final String variant;
    public final String state;
    public final String source;
    public final int combo;
    public final int energyPercent;
    public final long shotSequence;
    public final int shotsDelta;
    public final long shotsTotal;
    public final double fireRate;
    public final long shotExpiresAtElapsedMs;
    public final int targetHp;
    public final int targetMaxHp;
    public final int kills;
    public final int xp;
    public final int level;
    public final long shieldRemainingMillis;
    public final boolean shield;
    public final long eventSequence;
    public final String eventKey;
    public final long atElapsedMs;
    public final long activeSceneMillis;
    public final int wave;

    /**
     * Renames tracker counters into game terms. For example, strokeCount becomes combo, laps
     * becomes shotSequence, countdown and countdownReset become the target's current and maximum
     * hit points, and localComboObjects becomes wave.
     */
    public GameSnapshot(WorkoutTracker t, String state, String source, long at, int shotsDelta, double fireRate, long fireExpiresAt, String lastEvent) {
        epoch = t.visibleEpoch;
        variant = t.variant;
        this.state = state;
        this.source = source;
        combo = t.strokeCount;
        energyPercent = t.burstProgress;
        shotSequence = t.laps;
        this.shotsDelta = shotsDelta;
        shotsTotal = t.outputTotal;
        this.fireRate = fireRate;
        shotExpiresAtElapsedMs = fireExpiresAt;
        targetHp = t.countdown;
        targetMaxHp = t.countdownReset;
        kills = t.targetCount;
        xp = t.workTotal;
        level = t.level;
        shieldRemainingMillis = t.burstCooldown;
        // This value is derived rather than copied: any positive burst cooldown, such as 1500 ms,
        // shows the shield as up, while zero or negative shows it down.
        shield = shieldRemainingMillis > 0;
        eventSequence = t.eventCount;
        eventKey = lastEvent;
        atElapsedMs = at;
        activeSceneMillis = t.activeTime;
        wave = t.localComboObjects;
    }

    /**
     * LinkedHashMap keeps insertion order, so consumers see keys in the order written here. The
     * virtualOnly entry is always true and has no matching field.
     */
    public LinkedHashMap toMap() {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("epoch", epoch);
        m.put("variant", variant);
        m.put("state", state);
        m.put("source", source);
        m.put("combo", combo);
        m.put("energyPercent", energyPercent);
        m.put("shotSequence", shotSequence);
        m.put("shotsDelta", shotsDelta);
        m.put("shotsTotal", shotsTotal);
        m.put("fireRate", fireRate);
        m.put("shotExpiresAtElapsedMs", shotExpiresAtElapsedMs);
        m.put("targetHp", targetHp);
        m.put("targetMaxHp", targetMaxHp);
        m.put("kills", kills);
        m.put("xp", xp);
        m.put("level", level);
        m.put("shield", shield);
        m.put("shieldRemainingMillis", shieldRemainingMillis);
        m.put("eventSequence", eventSequence);
        m.put("eventKey", eventKey);
        m.put("atElapsedMs", atElapsedMs);
        m.put("activeSceneMillis", activeSceneMillis);
        m.put("wave", wave);
        m.put("virtualOnly", true);
        return m;
    }
}
