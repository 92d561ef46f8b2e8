package app.ui;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Runtime permission check; the served ContextCompat does the work. */
public final class PermissionChecker {
    private PermissionChecker() {
    }

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED. */
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
