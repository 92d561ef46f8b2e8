package com.example.relay_apk.ui;

import android.view.View;

/**
 * A layout change of a screen, chosen by kind. Kind 0: when the body-profile wizard's scroll view
 * shrinks (the keyboard opens) while its input has focus, the input is scrolled into view.
 */
public final class DispatchingLayoutListener implements View.OnLayoutChangeListener {
    public final Object target;
    public final int kind;

    public DispatchingLayoutListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (kind == 2) {
            // Open-source notices: the notice area never grows taller than the page around it, so
            // both scroll areas stay reachable.
            View notice = ((android.app.Activity) target).findViewById(com.example.relay_apk.R.id.open_source_notice_scroll);
            int page = bottom - top;
            if (notice != null && page > 0 && notice.getLayoutParams().height > page) {
                notice.getLayoutParams().height = page;
                notice.requestLayout();
            }
            return;
        }
        BodyProfileWizardActivity wizard = (BodyProfileWizardActivity) target;
        View input = wizard.valueInput;
        if (bottom - top < oldBottom - oldTop && input != null && input.hasFocus()) wizard.scrollToEnd();
    }
}
