package app.logging;

import android.util.Log;

/** Debug logging of the event transport under its "TRuntime." tag prefix. */
public final class DistanceFormatter {
    private DistanceFormatter() {}

    public static void logDebug(String tag, String format, Object arg) {
        String t = "TRuntime." + tag;
        if (Log.isLoggable(t, Log.DEBUG)) Log.d(t, String.format(format, arg));
    }
}
