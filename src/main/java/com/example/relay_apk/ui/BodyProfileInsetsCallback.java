package com.example.relay_apk.ui;

import android.view.View;

import java.util.List;

/**
 * Scrolls the wizard to the end once an insets animation finishes, but only when the input view
 * exists and has focus.
 */
public final class BodyProfileInsetsCallback extends elapsedSeconds.InsetsAnimationCallback {
    public final BodyProfileWizardActivity activity;

    public BodyProfileInsetsCallback(BodyProfileWizardActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override // elapsedSeconds.InsetsAnimationCallback
    public final void onInsetsAnimationEnd() {
        BodyProfileWizardActivity activity = this.activity;
        View view = activity.inputView;
        if (view == null || !view.hasFocus()) {
            return;
        }
        activity.scrollToEnd();
    }

    @Override // elapsedSeconds.InsetsAnimationCallback
    public final elapsedSeconds.InsetsState onApplyWindowInsets(elapsedSeconds.InsetsState insets, List animations) {
        // Insets are passed through unchanged.
        return insets;
    }
}
