package app.compat;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;

/** Permission and colour-list lookups through the served ContextCompat. */
public final class PermissionChecker {
    private PermissionChecker() {
    }

    /** 0 when granted, -1 when denied. */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int check(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }

    /** The colour state list of resource id, or null when it cannot be loaded. */
    public static ColorStateList loadColorStateList(Context context, int id) {
        try {
            return ContextCompat.getColorStateList(context, id);
        } catch (RuntimeException notFound) {
            return null;
        }
    }
}
