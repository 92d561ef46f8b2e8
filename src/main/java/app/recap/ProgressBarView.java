package app.recap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Rounded bar that fills from the left by a fraction of its width. */
public final class ProgressBarView extends View {
    public final double fraction;
    public final int fillColor;
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Receives the fill fraction (drawn at most full width) and the fill color. */
    public ProgressBarView(Context context, double fraction, int fillColor) {
        super(context);
        this.fraction = fraction;
        this.fillColor = fillColor;
    }

    /** Draws the rounded track, then the left-anchored fill at the progress fraction.
     *
     * @param canvas canvas to draw on
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the height as corner radius makes both ends fully round.
        float radius = getHeight() / 2f;
        // The one paint is shared by track and fill, so its color is set before each draw.
        trackPaint.setColor(0x14FFFFFF);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, trackPaint);
        // Zero or negative fractions draw only the track. Above 1 the fill stops at full width, so
        // 1.5 on a 200px bar fills 200px.
        if (fraction <= 0) return;
        trackPaint.setColor(fillColor);
        canvas.drawRoundRect(0, 0, (float) (getWidth() * Math.min(1.0, fraction)), getHeight(), radius, radius, trackPaint);
    }
}
