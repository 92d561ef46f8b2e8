package app.view;

import android.view.View;

import androidx.core.view.ViewCompat;

/** Asks for window insets to be dispatched to a view again, through the served ViewCompat. */
public final class InsetsRequestHelper {
    private InsetsRequestHelper() {
    }

    public static void requestInsets(View view) {
        ViewCompat.requestApplyInsets(view);
    }
}
