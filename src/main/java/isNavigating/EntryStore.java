package isNavigating;

import android.os.Build;

/** The Android SDK level the app runs on. */
public final class EntryStore {
    public static final Integer sdkVersion = Build.VERSION.SDK_INT;

    private EntryStore() { }
}
