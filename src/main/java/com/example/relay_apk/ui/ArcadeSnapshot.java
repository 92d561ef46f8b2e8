/*
 * A mutable set of values for one arcade update: the session epoch, the variant, state and source
 * labels, shot and event sequence counters with elapsed-time stamps, and game stats.
 * ArcadeSession.apply clamps a copy, so an instance built by a caller keeps its values as given.
 * The defaults describe a waiting, unavailable classic snapshot with an empty epoch, and apply
 * treats that as no session.
 */
package com.example.relay_apk.ui;

public final class ArcadeSnapshot {
    public String epoch = "";
    public String variant = "classic";
    public String state = "waiting";
    public String source = "unavailable";
    public String eventKey = "none";
    public long shotSequence;
    public long atElapsedMs;
    public long shotExpiresAtElapsedMs;
    public long eventSequence;
    public long activeSceneMillis;
    public int shotsDelta;
    public int combo;
    public int energyPercent;
    public int targetHp;
    public int targetMaxHp;
    public int kills;
    public int xp;
    /**
     * Level and wave start at 1, the lowest value ArcadeSession.apply allows for them.
     */
    public int level = 1;
    public int wave = 1;
    public double fireRate;
    public boolean shield;

    /**
     * Copies every field one by one; strings are shared, which is fine because String is
     * immutable. A new field must also be added here, or apply will see only its default.
     */
    public final ArcadeSnapshot copy() {
        ArcadeSnapshot arcadeSnapshot = new ArcadeSnapshot();
        arcadeSnapshot.epoch = this.epoch;
        arcadeSnapshot.variant = this.variant;
        arcadeSnapshot.state = this.state;
        arcadeSnapshot.source = this.source;
        arcadeSnapshot.eventKey = this.eventKey;
        arcadeSnapshot.shotSequence = this.shotSequence;
        arcadeSnapshot.atElapsedMs = this.atElapsedMs;
        arcadeSnapshot.shotExpiresAtElapsedMs = this.shotExpiresAtElapsedMs;
        arcadeSnapshot.eventSequence = this.eventSequence;
        arcadeSnapshot.activeSceneMillis = this.activeSceneMillis;
        arcadeSnapshot.shotsDelta = this.shotsDelta;
        arcadeSnapshot.combo = this.combo;
        arcadeSnapshot.energyPercent = this.energyPercent;
        arcadeSnapshot.targetHp = this.targetHp;
        arcadeSnapshot.targetMaxHp = this.targetMaxHp;
        arcadeSnapshot.kills = this.kills;
        arcadeSnapshot.xp = this.xp;
        arcadeSnapshot.level = this.level;
        arcadeSnapshot.wave = this.wave;
        arcadeSnapshot.fireRate = this.fireRate;
        arcadeSnapshot.shield = this.shield;
        return arcadeSnapshot;
    }
}
