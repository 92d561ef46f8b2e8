package app.runtime.stopRunnable;

import android.view.View;

/** The commit-content listener of an editor view: content the keyboard commits goes to view. */
public final class ActivityResultCallback {
    public final View view;

    public ActivityResultCallback(View view) {
        this.view = view;
    }
}
