package com.example.relay_apk;

import static org.junit.Assert.assertEquals;

import android.app.LocaleManager;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.core.app.ApplicationProvider;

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
}
