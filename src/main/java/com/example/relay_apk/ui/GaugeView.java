/*
 * Custom view that draws a speedometer-style gauge from its public fields: fraction fills the arc,
 * color tints the fill and the lit ticks, centerText is the large value and subText the caption.
 * onDraw reuses one Paint and one RectF for every layer, so each layer sets its own style, width,
 * color and text size before drawing. scaler converts dp sizes to pixels, and the view does not
 * clamp fraction.
 */
package com.example.relay_apk.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import androidx.appcompat.app.l_2;

import app.i18n.LanguageStrings;

// Circular speedometer: a 250 deg arc starting at 145 deg (clockwise from east), so the
// bottom center remains open.
public final class GaugeView extends View {
    private static final float START_SCREEN_DEG = 145f;
    /**
     * Start plus sweep is 395 degrees, so the arc ends at 35 degrees and the 110 degree gap is
     * centered on 90 degrees, which points straight down because screen y grows downward.
     */
    private static final float SWEEP_DEG = 250f;
    /**
     * Gives 31 ticks (0 through 30), spaced 250 / 30 degrees apart, about 8.33 degrees.
     */
    private static final int TICKS = 30;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF oval = new RectF();
    public final DashboardPanel scaler;
    /**
     * Filled share of the sweep: 0.5 draws 125 of the 250 degrees and lights ticks 0 through 15.
     */
    public double fraction;
    public int color;
    public String centerText = "—";
    public String subText = "";

    public GaugeView(DashboardPanel scaler, l_2 context) {
        super(context);
        this.scaler = scaler;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        // The pivot sits slightly below the vertical middle.
        float cy = getHeight() * 0.52f;
        // Radius is 43% of the shorter side, so a 400 by 300 px view gets 129 px.
        float radius = Math.min(getWidth() * 0.43f, getHeight() * 0.43f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Dark track, wide translucent arc, then the solid core arc.
        paint.setColor(0xFF233348);
        paint.setStrokeWidth(scaler.dpToPx(8));
        canvas.drawArc(oval, START_SCREEN_DEG, SWEEP_DEG, false, paint);
        // Keeps the fill color's RGB and replaces its alpha with 0x30, which gives the faint halo
        // under the thinner core arc.
        paint.setColor((color & 0x00FFFFFF) | 0x30000000);
        paint.setStrokeWidth(scaler.dpToPx(16));
        canvas.drawArc(oval, START_SCREEN_DEG, (float) fraction * SWEEP_DEG, false, paint);
        paint.setColor(color);
        paint.setStrokeWidth(scaler.dpToPx(5));
        canvas.drawArc(oval, START_SCREEN_DEG, (float) fraction * SWEEP_DEG, false, paint);

        // Tick marks along the arc; every fifth one is longer.
        for (int i = 0; i <= TICKS; i++) {
            double rad = Math.toRadians(START_SCREEN_DEG + i * SWEEP_DEG / (float) TICKS);
            // Ticks end 12 dp inside the arc. Every fifth tick (i = 0, 5, ..., 30, seven in all)
            // reaches 9 dp further in, and the rest reach 4 dp.
            float inner = radius - scaler.dpToPx(12) - scaler.dpToPx(i % 5 == 0 ? 9 : 4);
            float outer = radius - scaler.dpToPx(12);
            paint.setColor((i / (double) TICKS) <= fraction ? color : 0xFF536579);
            paint.setStrokeWidth(scaler.dpToPx(1));
            canvas.drawLine(
                    cx + inner * (float) Math.cos(rad),
                    cy + inner * (float) Math.sin(rad),
                    cx + outer * (float) Math.cos(rad),
                    cy + outer * (float) Math.sin(rad),
                    paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(scaler.dpToPx(2), 0, scaler.dpToPx(1), 0xDD000000);
        paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        paint.setColor(0xFFF8FBFF);
        float rawSize = 52f * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(rawSize);
        // Starts at 52 sp and shrinks one pixel at a time until the value fits within 1.55 radii
        // or the size reaches 24 dp; at that floor the text is drawn at whatever width it has.
        while (paint.measureText(centerText) > radius * 1.55f && rawSize > scaler.dpToPx(24)) {
            rawSize -= 1f;
            paint.setTextSize(rawSize);
        }
        // Value text is centered vertically on the pivot.
        canvas.drawText(centerText, cx - paint.measureText(centerText) / 2f,
                cy - (paint.descent() + paint.ascent()) / 2f, paint);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setColor(0xFFB4C8DD);
        paint.setTextSize(11f * getResources().getDisplayMetrics().scaledDensity);
        while (paint.measureText(subText) > getWidth() - scaler.dpToPx(16) && paint.getTextSize() > scaler.dpToPx(9))
            paint.setTextSize(paint.getTextSize() - 1f);
        String safeSubText = subText;
        // Each pass drops two characters and appends an ellipsis, a net cut of one character,
        // until the caption fits the width minus 16 dp or is one character long.
        while (paint.measureText(safeSubText) > getWidth() - scaler.dpToPx(16) && safeSubText.length() > 1)
            safeSubText = safeSubText.substring(0, safeSubText.length() - 2) + "…";
        // Subtitle sits just above the bottom of the arc's bounding square.
        canvas.drawText(safeSubText, cx - paint.measureText(safeSubText) / 2f, cy + radius - scaler.dpToPx(2), paint);
        paint.setColor(color);
        paint.setTextSize(9f * getResources().getDisplayMetrics().scaledDensity);
        // Label drawn 29 dp below the top of the arc square, in the fill color, picking the
        // Chinese or English form.
        String corridor = LanguageStrings.translate("实时测量", "MEASURED");
        canvas.drawText(corridor, cx - paint.measureText(corridor) / 2f, cy - radius + scaler.dpToPx(29), paint);
        // The shadow layer would otherwise stay on the reused paint and shade the arcs of the next
        // frame.
        paint.clearShadowLayer();
    }
}
