package C;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** The app's permission check under its shrunk name: the served ContextCompat does the work. */
public final class g_2 {
    private g_2() {
    }

    /** Returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for the permission. */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
