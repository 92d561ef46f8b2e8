package androidx.recyclerview.widget;

import android.animation.ValueAnimator;

/** Fast-scroller visibility under its shrunk name: state A (1 shown, 2 visible, 3 fading out) and its animator z. */
public class l_2 {
    public int A;
    public final ValueAnimator z = ValueAnimator.ofFloat(0f, 1f);
}
