package app.i18n;

import com.example.relay_apk.App;

/** The running application, as some screens read it for their texts; set by LanguageText.attach. */
public final class AppHolder {
    private AppHolder() {
    }

    public static volatile App instance;
}
