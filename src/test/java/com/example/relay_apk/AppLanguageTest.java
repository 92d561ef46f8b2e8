package com.example.relay_apk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The language App applies at start from the stored choice ("sportmaster_language145"/"selection"). */
@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {

    /** Stores selection and starts App again with a LocaleManager that does not answer. */
    private static String startWithStored(String selection) {
        App app = ApplicationProvider.getApplicationContext();
        app.getSharedPreferences("sportmaster_language145", Context.MODE_PRIVATE).edit()
                .putString("selection", selection).commit();
        shadowOf(app.getSystemService(LocaleManager.class)).enforceInstallerCheck(true);
        app.onCreate();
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
