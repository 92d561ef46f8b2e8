package app.results;

import androidx.activity.result.ActivityResultLauncher;

/** A screen's activity result launcher: launch(input) or a(input) starts it. */
public final class ActivityLauncher extends androidx.fragment.app.r_2 {
    public ActivityLauncher(ActivityResultLauncher delegate) {
        super(delegate);
    }
}
