package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import androidx.test.core.app.ApplicationProvider;

import app.backup.OwnerPreferences;
import app.i18n.LanguageText;
import com.example.relay_apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void togglesAreStoredForTheSignedInOwner() {
        Launcher.signIn(5201L, "settings-token");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.sw_voice).performClick();
        settings.findViewById(R.id.sw_auto_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Context ctx = ApplicationProvider.getApplicationContext();
        assertFalse(OwnerPreferences.forOwner(ctx, "fpsr_settings", "user:5201").getBoolean("voice", true));
        assertFalse(OwnerPreferences.forOwner(ctx, "fpsr_settings", "user:5201").getBoolean("auto_pause", true));

        settings.findViewById(R.id.btn_marathon_sub).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LanguageSettingsActivity145.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aChosenLanguageIsStoredAndApplied() {
        LanguageSettingsActivity145 page = Robolectric.buildActivity(LanguageSettingsActivity145.class).setup().get();
        View root = page.getWindow().getDecorView();
        ((RadioButton) root.findViewWithTag("language145_choice_en")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", page.getSharedPreferences("sportmaster_language145", Context.MODE_PRIVATE).getString("selection", null));
        assertEquals("en", LanguageText.getAppLanguage(page));
    }
}
