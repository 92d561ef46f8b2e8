/*
 * Draws a ring-shaped progress indicator: a faint full circle as the track, with an arc with
 * rounded ends over it whose sweep follows the public progress field. Setting that field does not
 * request a redraw, so a new value shows only on the next draw.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public final class CircularProgressView extends View {
    /**
     * Fraction of a full turn: 1 gives a 360-degree arc and 0.25 gives 90 degrees. Values outside
     * 0 to 1 are not clamped.
     */
    public float progress;
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public CircularProgressView(Context context) {
        super(context);
        // Both strokes are 7 dp, so at density 3 they are 21 px wide.
        float d = getResources().getDisplayMetrics().density;
        float stroke = 7f * d;
        trackPaint.setColor(0x44FFFFFF);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setColor(0xFFFF5A1F);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting the whole stroke width keeps the stroke inside the view. For example, a 100
        // by 80 view with a 21 px stroke gives a radius of 40 - 21 = 19.
        float radius = Math.min(getWidth(), getHeight()) / 2f - trackPaint.getStrokeWidth();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawCircle(centerX, centerY, radius, trackPaint);
        // The start angle of -90 degrees is the top of the circle, and a positive sweep grows
        // clockwise.
        canvas.drawArc(centerX - radius, centerY - radius, centerX + radius, centerY + radius,
                -90f, progress * 360f, false, progressPaint);
    }

}
