/*
 * Overlay layer for the route-drawing screen that holds its enabled and stroke-continuation flags
 * together with the paint for the drawn route line. The paint is an anti-aliased stroke with a
 * fixed color, 3 dp wide.
 */
package com.example.relay_apk.ui;

import android.graphics.Paint;

import app.recap.OverlayLayer;

public final class RoutePaintHolder implements OverlayLayer {

    public final RouteDrawActivity activity;
    public boolean enabled;
    /** Whether the stroke in progress continues the draft from its last point. */
    public boolean continuesRoute;
    public final Paint paint;

    public RoutePaintHolder(RouteDrawActivity activity) {
        this.activity = activity;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff3b9dff);
        paint.setStyle(Paint.Style.STROKE);
        // Width is converted from 3 dp to pixels for this activity's screen density.
        paint.setStrokeWidth(RunShareHelper.dpToPx(activity, 3));
    }
}
