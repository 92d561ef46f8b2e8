/*
 * Draws float samples as a line chart scaled between the smallest and largest finite sample, over
 * three horizontal grid lines, with a translucent fill under each drawn run. setData copies the
 * samples and an optional same-length flag array that marks where a new run begins. onDraw finds
 * the value range, then walks the samples and passes each run of consecutive finite values to
 * drawSegment. drawSegment strokes the run and fills the area beneath it down to the bottom edge.
 */
package com.example.relay_apk.ui.widget;

import compat.ColorResolver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class LineChartView extends View {
    public final Paint lineP = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillP = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridP = new Paint(Paint.ANTI_ALIAS_FLAG);

    public float[] v;
    public boolean[] segmentStarts;
    public int lineColor;

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        lineColor = ColorResolver.getColor(context, 0x7F050019);
        lineP.setColor(lineColor);
        lineP.setStyle(Paint.Style.STROKE);
        lineP.setStrokeWidth(Math.round(2f * getResources().getDisplayMetrics().density));
        lineP.setStrokeCap(Paint.Cap.ROUND);
        lineP.setStrokeJoin(Paint.Join.ROUND);
        gridP.setColor(0x10FFFFFF);
        gridP.setStrokeWidth(Math.round(0.5f * getResources().getDisplayMetrics().density));
    }

    public void setValues(float[] x) {
        setData(x, null);
    }

    public void setLineColor(int x) {
        lineColor = x;
        lineP.setColor(x);
        // The fill keeps the line's RGB and sets its alpha to 0x40 (64 of 255).
        fillP.setColor((x & 0x00FFFFFF) | 0x40000000);
        invalidate();
    }

    public final void setData(float[] values, boolean[] starts) {
        // The lengths are checked only when both arrays are given; a null flag array means no
        // forced run breaks.
        if (values != null && starts != null && values.length != starts.length) {
            throw new IllegalArgumentException("Chart boundaries must match sample count");
        }
        // Arrays.copyOf stores copies, so later changes to the caller's arrays do not alter the
        // chart until setData is called again.
        v = values == null ? null : Arrays.copyOf(values, values.length);
        segmentStarts = starts == null ? null : Arrays.copyOf(starts, starts.length);
        fillP.setColor((lineColor & 0x00FFFFFF) | 0x40000000);
        fillP.setStyle(Paint.Style.FILL);
        invalidate();
    }

    @Override public final void onDraw(Canvas k) {
        super.onDraw(k);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        // Grid lines sit at quarter heights, e.g. h=200 gives y=50, 100 and 150; they are drawn
        // even when there is no data.
        for (int i = 1; i < 4; i++) {
            float y = h * i / 4f;
            k.drawLine(0, y, w, y, gridP);
        }

        if (v == null || v.length < 2) return;

        double mn = Double.POSITIVE_INFINITY, mx = Double.NEGATIVE_INFINITY;
        int finite = 0;
        for (float x : v) {
            if (Float.isFinite(x)) {
                if (x < mn) mn = x;
                if (x > mx) mx = x;
                ++finite;
            }
        }
        // A range needs two finite values; with fewer, only the grid is drawn.
        if (finite < 2) return;

        int pad = Math.round(4f * getResources().getDisplayMetrics().density);
        float ch = Math.max(0, h - pad * 2);
        // Samples span the full width, e.g. w=300 with 4 samples gives stepX=100 and x=0, 100,
        // 200, 300.
        float stepX = (float) w / Math.max(1, v.length - 1);
        // Non-finite samples and marked segment starts split the line into separate runs
        int start = -1;
        // The loop runs one step past the end so that index v.length closes the last open run.
        for (int i = 0; i <= v.length; i++) {
            boolean finiteSample = i != v.length && Float.isFinite(v[i]);
            if (!finiteSample) {
                drawSegment(k, start, i - 1, stepX, h, pad, ch, mn, mx);
                start = -1;
                continue;
            }
            // A flag on a run's first sample has no effect, because start is still negative there.
            if (start >= 0 && segmentStarts != null && segmentStarts[i]) {
                drawSegment(k, start, i - 1, stepX, h, pad, ch, mn, mx);
                start = i;
            } else if (start < 0) {
                start = i;
            }
        }
    }

    public final void drawSegment(Canvas k, int start, int end, float stepX, int h, int pad,
                             float ch, double mn, double mx) {
        // Runs of fewer than two points are skipped, so an isolated finite sample draws nothing.
        if (start < 0 || end <= start) return;
        Path fillPath = new Path(), linePath = new Path();
        float x = start * stepX;
        // Values map to the band from pad to h-pad, with the maximum at the top, e.g. h=100,
        // pad=4, ch=92, mn=0, mx=10, value 5 gives 96-46=50; flat data draws at mid-band.
        float y = (float) ((h - pad) - (mx > mn ? (v[start] - mn) / (mx - mn) : 0.5) * ch);
        linePath.moveTo(x, y);
        fillPath.moveTo(x, h);
        fillPath.lineTo(x, y);
        for (int j = start + 1; j <= end; j++) {
            x = j * stepX;
            y = (float) ((h - pad) - (mx > mn ? (v[j] - mn) / (mx - mn) : 0.5) * ch);
            linePath.lineTo(x, y);
            fillPath.lineTo(x, y);
        }
        fillPath.lineTo(end * stepX, h);
        fillPath.close();
        // The fill is drawn first so the stroke stays on top of it.
        k.drawPath(fillPath, fillP);
        k.drawPath(linePath, lineP);
    }
}
