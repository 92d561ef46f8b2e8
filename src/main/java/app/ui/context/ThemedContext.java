package app.ui.context;

import android.content.Context;
import android.view.ContextThemeWrapper;

/** A context wrapped with a theme overlay; themeResId names the overlay it was made for. */
public class ThemedContext extends ContextThemeWrapper {
    public final int themeResId;

    public ThemedContext(Context base, int themeResId) {
        super(base, themeResId);
        this.themeResId = themeResId;
    }
}
