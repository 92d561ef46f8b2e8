package C;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** The app's colour lookup under its shrunk name: the served ContextCompat does the work. */
public final class b_2 {
    private b_2() {
    }

    /** The colour of resource id, for the context's theme. */
    public static int a(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
