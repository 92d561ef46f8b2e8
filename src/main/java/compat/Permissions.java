/*
 * Reports whether the app holds a named permission; check and checkSelf each call
 * ContextCompat.checkSelfPermission directly with the same arguments, so both give identical
 * results.
 */
package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Permission checks through the served ContextCompat: 0 (granted) or -1 (denied). */
public final class Permissions {
    private Permissions() {
    }

    public static int check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int checkSelf(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
