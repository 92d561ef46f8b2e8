package com.example.relay_apk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.core.app.ApplicationProvider;

import com.example.relay_apk.ui.MainShellActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocaleManager;

import testsupport.Launcher;

/** The language App applies at start from the stored choice ("sportmaster_language145"/"selection"). */
@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {

    /** Stores selection and starts App again with a LocaleManager that does not answer. */
    private static String startWithStored(String selection) {
        // AppCompat reaches the platform's locale service (API 33+) through a running activity.
        Launcher.launch();
        App app = ApplicationProvider.getApplicationContext();
        app.getSharedPreferences("sportmaster_language145", Context.MODE_PRIVATE).edit()
                .putString("selection", selection).commit();
        ShadowLocaleManager localeManager = Shadow.extract(app.getSystemService(LocaleManager.class));
        localeManager.enforceInstallerCheck(true);
        app.onCreate();
        // On API 33+ AppCompat reads the locales back from the platform service.
        localeManager.enforceInstallerCheck(false);
        return AppCompatDelegate.getApplicationLocales().toLanguageTags();
    }

    @Test
    public void storedSupportedLanguageIsApplied() {
        assertEquals("ja-JP", startWithStored("ja"));
    }

    @Test
    public void storedUnsupportedValueFallsBackToSystem() {
        assertEquals("", startWithStored("de"));
    }

    @Test
    public void platformLocalesWinAndAreStored() {
        App app = ApplicationProvider.getApplicationContext();
        app.getSystemService(LocaleManager.class).setApplicationLocales(android.os.LocaleList.forLanguageTags("fr-CA"));
        app.onCreate();
        assertEquals("fr", app.getSharedPreferences("sportmaster_language145", Context.MODE_PRIVATE)
                .getString("selection", null));
    }

    /** Profile, Settings, then Settings' language page of the shell on screen. */
    private static Activity openLanguageFromSettings(MainShellActivity shell, String[] seen) {
        shell.tabLayout4.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shell.findViewById(R.id.menu_clear_bindings_row).performClick();
        Activity settings = Launcher.follow();
        seen[0] = ((TextView) shell.findViewById(R.id.tabLabel4)).getText().toString();
        seen[1] = ((TextView) settings.findViewById(R.id.btn_marathon_sub)).getText().toString();
        seen[2] = ((TextView) settings.findViewById(R.id.tv_units)).getText().toString();
        settings.findViewById(R.id.btn_marathon_sub).performClick();
        return Launcher.follow();
    }

    @Test
    public void chineseChosenOnTheLanguagePageShowsOnTheTabsAndSettingsAfterTheRestart() {
        Launcher.signIn(5401L, "language-token");
        String[] seen = new String[3];
        Activity language = openLanguageFromSettings((MainShellActivity) Launcher.launch(), seen);
        assertEquals("Me|Language|Kilometres", String.join("|", seen));

        language.getWindow().getDecorView().findViewWithTag("language145_choice_zh").performClick();
        // The app starts again in the chosen language, as the system restarts it.
        openLanguageFromSettings((MainShellActivity) Launcher.launch(), seen);
        assertEquals("我的|语言|公里", String.join("|", seen));
    }
}
