/*
 * Holds shared interpolator instances and linear interpolation helpers for floats and ints. The
 * three CurveInterpolator fields are handed out elsewhere, for example when MotionSpec swaps
 * Android's platform interpolators for these shared curves.
 */
package app.animation2;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import app.animation.CurveInterpolator;
import app.text.StringFormat;

public abstract class InterpolatorUtils {
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
    public static final CurveInterpolator accelerateDecelerateInterpolator = new CurveInterpolator(1);
    public static final CurveInterpolator accelerateInterpolator = new CurveInterpolator(0);
    public static final CurveInterpolator decelerateInterpolator = new CurveInterpolator(CurveInterpolator.DECELERATE_CURVE);

    static{
        new DecelerateInterpolator();
    }

    public static float lerp(float startValue, float endValue, float fraction){
        return StringFormat.addScaledDifference(endValue, startValue, fraction, startValue);
    }
    /**
     * Fractions outside the window are clamped. For example, with start 0.2 and end 0.6, a
     * fraction of 0.1 gives startValue, 0.7 gives endValue, and 0.4 becomes a local fraction of
     * 0.5 before lerp. If both bounds are equal, one of the first two tests always matches, so the
     * division is never reached.
     */
    public static float lerpInRange(float startValue, float endValue, float startFraction, float endFraction, float fraction){
        return fraction <= startFraction? startValue : ((fraction >= endFraction? endValue :
                lerp(startValue, endValue, (fraction - startFraction) / (endFraction - startFraction))));
    }
    public static int lerpInt(int startValue, int endValue, float fraction){
        // Rounds the scaled difference before adding the start. For example, lerpInt(0, 10, 0.25f)
        // rounds 2.5 up to 3 and returns 3.
        return Math.round(fraction * (endValue - startValue)) + startValue;
    }
}
