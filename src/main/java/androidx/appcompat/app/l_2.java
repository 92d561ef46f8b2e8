package androidx.appcompat.app;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * The app's activity base under its shrunk name: the served AppCompatActivity does the work.
 * a_4 is its lifecycle as the screens read it.
 */
public class l_2 extends AppCompatActivity implements androidx.lifecycle.u_2 {
    public final androidx.lifecycle.StateRegistry a_4 = new androidx.lifecycle.StateRegistry(this);

    /**
     * Each screen takes the app's language choice, as the platform's per-app language does on a
     * device. The locale goes on as an override of the base context, so that the screen keeps the
     * base's system services (LanguageText.withAppLocale would make a context of its own).
     */
    @Override
    protected void attachBaseContext(android.content.Context newBase) {
        java.util.Locale locale = java.util.Locale.forLanguageTag(app.i18n.LanguageText.getLocaleTag(newBase));
        android.content.res.Configuration language = new android.content.res.Configuration();
        language.setLocale(locale);
        language.setLayoutDirection(locale);
        android.view.ContextThemeWrapper localized = new android.view.ContextThemeWrapper(newBase, 0);
        localized.applyOverrideConfiguration(language);
        super.attachBaseContext(localized);
    }

    @Override
    public final androidx.lifecycle.StateRegistry g() {
        return a_4;
    }

    /** Registers an activity result contract (registerForActivityResult). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public final ActivityResultLauncher k(ActivityResultContract contract, ActivityResultCallback callback) {
        return registerForActivityResult(contract, callback);
    }
}
