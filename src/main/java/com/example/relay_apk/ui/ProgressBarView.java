/*
 * Draws a horizontal bar made of a rounded track that fills the frame and a fill child whose width
 * is computed in onLayout from percent. setPercent stores the value and requests a layout.
 * setColor gives the fill its rounded background, and the fill has none until it is called.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

public final class ProgressBarView extends FrameLayout {
    public int percent = 0;
    public final View fillView;

    public ProgressBarView(Context context) {
        super(context);

        // Background track
        View track = new View(context);
        GradientDrawable trackBg = new GradientDrawable();
        trackBg.setShape(GradientDrawable.RECTANGLE);
        trackBg.setColor(0x0DFFFFFF);
        float s = context.getResources().getDisplayMetrics().density;
        // 4 dp is converted to pixels, so density 2.75 gives round(11.0) = 11 px.
        trackBg.setCornerRadius(Math.round(4 * s));
        track.setBackground(trackBg);
        addView(track, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Fill
        fillView = new View(context);
        // The fill starts at width 0; onLayout sets its real width.
        addView(fillView, new LayoutParams(0, LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = right - left;
        // Values above 100 are capped at 100. For example, a width of 400 px at 37 gives 400 * 37
        // / 100 = 148 px, using integer division.
        int fillW = (w * Math.min(percent, 100)) / 100;
        LayoutParams lp = (LayoutParams) fillView.getLayoutParams();
        // setLayoutParams triggers another layout pass, so the params are written only when the
        // width actually changes.
        if (lp.width != fillW) {
            lp.width = fillW;
            fillView.setLayoutParams(lp);
        }
    }

    public void setColor(int color) {
        GradientDrawable fillBg = new GradientDrawable();
        fillBg.setShape(GradientDrawable.RECTANGLE);
        fillBg.setColor(color);
        float s = getContext().getResources().getDisplayMetrics().density;
        fillBg.setCornerRadius(Math.round(4 * s));
        fillView.setBackground(fillBg);
    }

    public void setPercent(int pct) {
        percent = pct;
        requestLayout();
    }
}
