package app.animation;

import android.view.animation.PathInterpolator;

/**
 * A motion curve read from a table of evenly spaced samples: kind 0 accelerates (fast out, linear
 * in), 1 accelerates then decelerates (fast out, slow in), 2 decelerates (linear out, slow in).
 */
public class CurveInterpolator extends PiecewiseInterpolator {
    public static final int DECELERATE_CURVE = 2;
    private static final int SAMPLES = 201;

    public CurveInterpolator(int kind) {
        super(table(kind));
    }

    static float[] table(int kind) {
        PathInterpolator curve = kind == 0 ? new PathInterpolator(0.4f, 0f, 1f, 1f)
                : kind == 1 ? new PathInterpolator(0.4f, 0f, 0.2f, 1f)
                : new PathInterpolator(0f, 0f, 0.2f, 1f);
        float[] values = new float[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) values[i] = curve.getInterpolation(i / (float) (SAMPLES - 1));
        return values;
    }
}
