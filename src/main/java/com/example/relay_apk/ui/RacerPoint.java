package com.example.relay_apk.ui;

/**
 * Where a virtual rival is drawn on the perspective track (1000×620 scene units): x, its depth row
 * heartRate (140 at the horizon to 620 at the front), the drawing scale, whether it is on screen and
 * whether it is close enough to the player to be highlighted.
 */
public final class RacerPoint {
    public final float x;
    public final float heartRate;
    public final float scale;
    public final boolean visible;
    public final boolean highlighted;

    public RacerPoint(float x, float heartRate, float scale, boolean visible, boolean highlighted) {
        this.x = x;
        this.heartRate = heartRate;
        this.scale = scale;
        this.visible = visible;
        this.highlighted = highlighted;
    }
}
