/*
 * Maps an animation fraction onto a table of evenly spaced samples. Inputs at or past either end
 * return exactly 0 or 1; any other input finds its segment and blends that segment's two samples.
 */
package app.animation;

import android.view.animation.Interpolator;

import app.text.StringFormat;

public abstract class PiecewiseInterpolator implements Interpolator {
    public final float[] values;
    public final float step;

    public PiecewiseInterpolator(float[] values) {
        this.values = values;
        this.step = 1.0f / (values.length - 1);
    }

    @Override
    public final float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0.0f) {
            return 0.0f;
        }
        float[] values = this.values;
        // Clamping to length - 2 keeps min + 1 in range. With 5 values, step is 0.25; input 0.6
        // gives min = (int) 2.4 = 2, and the fraction within the segment is (0.6 - 0.5) / 0.25 =
        // 0.4.
        int min = Math.min((int) ((values.length - 1) * input), values.length - 2);
        float step = this.step;
        float start = values[min];
        return StringFormat.lerp(values[min + 1], start, (input - (min * step)) / step, start);
    }
}
