package androidx.appcompat.app;

import androidx.core.os.LocaleListCompat;

/** The app's locale switch under its shrunk name: the served AppCompatDelegate does the work. */
public final class q_2 {
    private q_2() {
    }

    /** Sets the application's locales; an empty list follows the system. */
    public static void k(LocaleListCompat locales) {
        AppCompatDelegate.setApplicationLocales(locales);
    }
}
