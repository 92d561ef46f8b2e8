/*
 * Reports whether the app holds a named permission by passing the context and permission name
 * straight to ContextCompat; the other two methods route through checkSelfPermission.
 */
package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Permission checks through the served ContextCompat: 0 (granted) or -1 (denied). */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Gives the same result as checkSelfPermission under a shorter name.
     */
    public static int check(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }

    public static int checkPermission(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }
}
