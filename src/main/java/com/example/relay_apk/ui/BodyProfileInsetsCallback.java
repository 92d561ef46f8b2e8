/*
 * Keeps the body-profile wizard's value input in view while the soft keyboard animates. When an
 * insets animation ends and the input still has focus, the activity scrolls to its end. Progress
 * frames pass the insets through unchanged.
 */
package com.example.relay_apk.ui;

import android.view.View;

import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

public final class BodyProfileInsetsCallback extends WindowInsetsAnimationCompat.Callback {
    public final BodyProfileWizardActivity activity;

    public BodyProfileInsetsCallback(BodyProfileWizardActivity activity) {
        // Mode 1 is DISPATCH_MODE_CONTINUE_ON_SUBTREE, so child views still get the animation
        // callbacks too.
        super(1);
        this.activity = activity;
    }

    @Override
    public final void onEnd(WindowInsetsAnimationCompat animation) {
        BodyProfileWizardActivity activity = this.activity;
        View view = activity.valueInput;
        if (view == null || !view.hasFocus()) {
            return;
        }
        activity.scrollToEnd();
    }

    @Override
    public final WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> animations) {
        return insets;
    }
}
