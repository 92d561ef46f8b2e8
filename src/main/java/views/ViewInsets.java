/*
 * Static helpers that install a window insets listener on a view by passing both arguments
 * unchanged to ViewCompat. Both public methods do the same thing under two names, and the private
 * constructor blocks instances.
 */
package views;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;

/** Window insets listeners set through the served ViewCompat. */
public final class ViewInsets {
    private ViewInsets() {
    }

    public static void setInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        ViewCompat.setOnApplyWindowInsetsListener(view, listener);
    }

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        ViewCompat.setOnApplyWindowInsetsListener(view, listener);
    }
}
