package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/** The drawable loader under its shrunk name: the served AppCompatResources loads drawables. */
public final class M0_2 {
    private static final M0_2 INSTANCE = new M0_2();

    private M0_2() {
    }

    public static M0_2 b() {
        return INSTANCE;
    }

    /** The drawable of resource id, vector drawables included. */
    public Drawable c(Context context, int id) {
        return AppCompatResources.getDrawable(context, id);
    }
}
