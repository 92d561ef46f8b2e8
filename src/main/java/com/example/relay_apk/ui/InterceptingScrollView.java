/*
 * Every touch event sets the parent's disallow-intercept flag before normal dispatch. A finally
 * block clears it after the final event of a gesture.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * ScrollView that keeps its parent from intercepting touches until the gesture ends.
 */
public final class InterceptingScrollView extends ScrollView {
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        ViewParent parent = this.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        try {
            return super.dispatchTouchEvent(ev);
        } finally {
            // The release runs in finally, so it still happens if dispatch throws. Only actions 1
            // and 3 clear the flag, so move events keep the parent blocked.
            if ((ev.getActionMasked() == 1 || ev.getActionMasked() == 3) && parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
    }

    public InterceptingScrollView(Context context) {
        super(context);
    }
}
