/*
 * Draws a density-scaled round progress indicator: a full track circle, an optional arc that
 * starts at the top and is sized by progress, a filled inner disc and a small rounded square in
 * the centre. setProgress clamps the value and triggers a redraw; any negative value hides the
 * arc. Alpha and colour-filter changes go to all four paints at once, so the whole indicator fades
 * or tints together.
 */
package com.example.relay_apk.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class ProgressRingDrawable extends Drawable {
    public final Paint trackPaint;
    public final Paint progressPaint;
    public final Paint fillPaint;
    public final Paint dotPaint;
    public final float density;
    /**
     * -1 means no arc is drawn; otherwise the value lies in 0..1.
     */
    public float progress = -1.0f;

    public ProgressRingDrawable(RunActivity activity) {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, giving smooth curved edges.
        this.trackPaint = new Paint(1);
        this.progressPaint = new Paint(1);
        this.fillPaint = new Paint(1);
        this.dotPaint = new Paint(1);
        this.density = activity.getResources().getDisplayMetrics().density;
        this.trackPaint.setColor(-13619147);
        Paint.Style style = Paint.Style.STROKE;
        this.trackPaint.setStyle(style);
        float density = this.density;
        this.trackPaint.setStrokeWidth(3.0f * density);
        this.progressPaint.setColor(-777405);
        this.progressPaint.setStyle(style);
        this.progressPaint.setStrokeWidth(3.0f * density);
        this.progressPaint.setStrokeCap(Paint.Cap.ROUND);
        this.fillPaint.setColor(-777405);
        Paint.Style fillStyle = Paint.Style.FILL;
        this.fillPaint.setStyle(fillStyle);
        this.dotPaint.setColor(-526345);
        this.dotPaint.setStyle(fillStyle);
    }

    public final void setProgress(float value) {
        // Negative input becomes -1 and anything above 1 is capped: 1.4 becomes 1.0, while 0.25
        // stays 0.25.
        this.progress = value < 0.0f ? -1.0f : Math.min(1.0f, value);
        invalidateSelf();
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2.0f;
        float density = this.density;
        // Inset by the 3dp stroke width so the stroked ring stays inside the bounds; for example,
        // 100x80 px bounds at density 2 give radius 40 and ringRadius 34.
        float ringRadius = Math.max(0.0f, radius - 3.0f * density);
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.drawCircle(cx, cy, ringRadius, this.trackPaint);
        float progressValue = this.progress;
        if (progressValue >= 0.0f) {
            // The arc starts at -90 degrees (the top) and sweeps clockwise: progress 0.25 sweeps
            // 90 degrees.
            canvas.drawArc(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius, -90.0f, progressValue * 360.0f, false, this.progressPaint);
        }
        // The inner disc sits 7dp inside the ring and is clamped at 0 for very small bounds.
        canvas.drawCircle(cx, cy, Math.max(0.0f, ringRadius - 7.0f * this.density), this.fillPaint);
        float dx = 10.0f * this.density;
        // The centre square is a fixed 20dp per side with 3dp corners, whatever the bounds are.
        canvas.drawRoundRect(cx - dx, cy - dx, cx + dx, cy + dx, 3.0f * this.density, 3.0f * this.density, this.dotPaint);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void setAlpha(int alpha) {
        this.trackPaint.setAlpha(alpha);
        this.progressPaint.setAlpha(alpha);
        this.fillPaint.setAlpha(alpha);
        this.dotPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.trackPaint.setColorFilter(colorFilter);
        this.progressPaint.setColorFilter(colorFilter);
        this.fillPaint.setColorFilter(colorFilter);
        this.dotPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
