package util;

import android.content.Context;
import android.widget.Toast;

import app.i18n.LanguageStrings;

/** Shows a short message in the app's language. */
public final class Toasts {
    private Toasts() {
    }

    public static void show(Context language, String message, Context context, int duration) {
        Toast.makeText(context, LanguageStrings.localize(language, message), duration).show();
    }
}
