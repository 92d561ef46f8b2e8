package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Colour lookups of the screens: the served ContextCompat resolves each colour resource. */
public final class ColorResolver {
    private ColorResolver() {
    }

    /** The colour of resource id in context's theme. */
    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static int resolve(Context context, int id) {
        return getColor(context, id);
    }

    public static int resolveColor(Context context, int id) {
        return getColor(context, id);
    }

    public static int color(Context context, int id) {
        return getColor(context, id);
    }

    public static int colorOf(Context context, int id) {
        return getColor(context, id);
    }
}
