/*
 * Robolectric tests that drive the settings screen and the pages it opens (language, background
 * location, analytics and AI data privacy, local backup and restore). Every test but the language
 * one first signs in its own account id, so owner-scoped preferences from one test never meet
 * another's. Each test builds the activity, clicks views by id or tag, and checks stored
 * preferences, started intents or screen text. Asynchronous work is awaited with await, which
 * alternates real sleeps with advancing the main looper, and dialogs are accepted through
 * confirmLatestDialog.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.test.core.app.ApplicationProvider;

import app.backup.BackupCategory;
import app.backup.OwnerPreferences;
import app.i18n.LanguageText;
import com.example.relay_apk.R;
import com.example.relay_apk.analytics.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import testsupport.CoachService;
import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void switchesUnitsAndGlassesItemsAreStoredForTheSignedInOwner() {
        Launcher.signIn(5201L, "settings-token");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Four toggles in a row; the asserts below read the preferences with a default of true, so
        // each passes only if false was actually written.
        settings.findViewById(R.id.sw_voice).performClick();
        settings.findViewById(R.id.sw_auto_pause).performClick();
        settings.findViewById(R.id.btn_prefs_config).performClick();
        settings.getWindow().getDecorView().findViewWithTag("hud_heart").performClick();
        // Idling runs whatever the clicks posted to the main thread before the preferences and the
        // units label are read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = OwnerPreferences.forOwner(ApplicationProvider.getApplicationContext(), "fpsr_settings", "user:5201");
        assertFalse(prefs.getBoolean("voice", true));
        assertFalse(prefs.getBoolean("auto_pause", true));
        // Only the btn_prefs_config click can have set units_km here, and the units label must
        // show Miles to match.
        assertFalse(prefs.getBoolean("units_km", true));
        assertFalse(prefs.getBoolean("hud_heart", true));
        assertEquals("Miles", ((TextView) settings.findViewById(R.id.tv_units)).getText().toString());

        settings.findViewById(R.id.btn_marathon_sub).performClick();
        // The next started intent must name the language page, so the click opens that page
        // directly.
        assertEquals(LanguageSettingsActivity145.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEverMeCardReadsTheAccountsMemoryLink() throws Exception {
        Launcher.signIn(5205L, "everme-token");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView status = settings.findViewById(R.id.tv_everme_status);
        // The same wait as await, done inline: at most 50 rounds of 100 ms sleep plus 100 ms of
        // looper time, until the status gets its Cloud memory prefix.
        for (int i = 0; i < 50 && !status.getText().toString().startsWith("Cloud memory"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        // trim makes the comparison ignore surrounding whitespace in the status text.
        assertEquals("Cloud memory · not authorized", status.getText().toString().trim());
    }

    @Test
    public void backgroundLocationAsksForPreciseLocationFirst() {
        Launcher.signIn(5203L, "location-token");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The row is found by its tag; its click is expected to start the background location
        // page, which is then built from that intent.
        settings.getWindow().getDecorView().findViewWithTag("background_location_settings").performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        BackgroundLocationActivity page = Robolectric.buildActivity(BackgroundLocationActivity.class, next).setup().get();

        page.requestButton.performClick();
        // The first permission asked for must be fine location, before any background permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        // Granting in the shadow makes later permission checks agree with the result delivered
        // next.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the result by hand with request code 4207 and a grant result of 0, which is
        // PackageManager.PERMISSION_GRANTED.
        page.onRequestPermissionsResult(4207, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        // The status after the prefix is shown without the language lookup, so it stays Chinese.
        assertEquals(page.getString(R.string.bgloc_status_prefix) + "尚未选择始终允许", page.statusText.getText().toString());
        assertEquals(page.getString(R.string.bgloc_button_turn_on), page.requestButton.getText().toString());
    }

    @Test
    public void analyticsAndAiDataPermissionsFollowTheUsersChoice() throws Exception {
        Launcher.signIn(5204L, "privacy-token");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_privacy).performClick();
        AnalyticsPrivacyActivity privacy = Robolectric.buildActivity(AnalyticsPrivacyActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The page loads the consent state asynchronously; checking before requestInFlight clears
        // would read a stale value.
        await(() -> !privacy.requestInFlight);
        assertFalse(Analytics.hasConsent(privacy, privacy.session));

        // Each press toggles consent: off, then on here, then off again below, and the status text
        // follows each state.
        privacy.actionButton.performClick();
        await(() -> !privacy.requestInFlight);
        assertTrue(Analytics.hasConsent(privacy, privacy.session));
        assertEquals(privacy.getString(R.string.analytics_status_enabled), privacy.statusText.getText().toString());

        privacy.actionButton.performClick();
        await(() -> !privacy.requestInFlight);
        assertFalse(Analytics.hasConsent(privacy, privacy.session));
        assertEquals(privacy.getString(R.string.analytics_status_disabled), privacy.statusText.getText().toString());

        // The third-party AI data permission, given earlier in the coach, is withdrawn here.
        CoachService.override("GET", "/me", body -> "{\"id\": 5204, \"accepted_ai_sharing_v\": 1}");
        try {
            // The AI data permission button stands just above the privacy button.
            android.view.ViewGroup rows = (android.view.ViewGroup) settings.findViewById(R.id.btn_privacy).getParent();
            // Clicks the sibling just before btn_privacy in their shared parent; this breaks if
            // the row order in the layout changes.
            rows.getChildAt(rows.indexOfChild(settings.findViewById(R.id.btn_privacy)) - 1).performClick();
            AiSharingSettingsActivity ai = Robolectric.buildActivity(AiSharingSettingsActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().get();
            await(() -> !ai.requestInFlight);
            assertTrue(ai.pendingConsent);
            ai.actionButton.performClick();
            await(() -> !ai.requestInFlight);
            assertFalse(ai.pendingConsent);
            assertEquals(ai.getString(R.string.ai_sharing_applied_general), ai.statusText.getText().toString());
        } finally {
            // Clearing the override restores the service's default /me answer for later tests,
            // even if an assertion above failed.
            CoachService.override("GET", "/me", null);
        }
    }

    @Test
    public void aLocalBackupIsSavedAndRestoredFromTheSettings() throws Exception {
        Launcher.signIn(5202L, "backup-token");
        Context ctx = ApplicationProvider.getApplicationContext();
        SharedPreferences prefs = OwnerPreferences.forOwner(ctx, "fpsr_settings", "user:5202");
        // commit writes synchronously, so the backup sees voice as false.
        prefs.edit().putBoolean("voice", false).commit();
        // The route lives in the owner's folder under no-backup files, so restoring it shows the
        // backup carries files as well as preferences.
        File route = new File(ctx.getNoBackupFilesDir(), "local_routes/user_5202/3f2b6c1e-0a4d-4e5f-9b8c-7d6e5f4a3b2c.gpx");
        route.getParentFile().mkdirs();
        Files.write(route.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><trk><trkseg>"
                + "<trkpt lat=\"30.25\" lon=\"120.15\"/><trkpt lat=\"30.26\" lon=\"120.16\"/></trkseg></trk></gpx>").getBytes());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Local backup: every range is ticked, then the document to write is picked.
        settings.findViewById(R.id.btn_local_clear).performClick();
        confirmLatestDialog();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        File zip = new File(ctx.getCacheDir(), "chosen-backup.zip");
        // Answers the create-document request with a file URI in the cache directory, so the
        // written zip can be checked directly.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        await(() -> !settings.busy);
        assertTrue(zip.length() > 0);

        // Restore: the chosen backup is checked, previewed and applied once confirmed.
        prefs.edit().putBoolean("voice", true).commit();
        assertTrue(route.delete());
        settings.findViewById(R.id.btn_import_run).performClick();
        pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // A non-null preview means the chosen zip was read and its preview dialog is ready to
        // confirm.
        await(() -> settings.preview != null);
        confirmLatestDialog();
        await(() -> !settings.busy);
        assertFalse(prefs.getBoolean("voice", true));
        assertTrue(route.exists());

        // Clearing: only the ticked range goes, once its preview is confirmed.
        settings.findViewById(R.id.btn_export_run).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView ranges = ((androidx.appcompat.app.i) ShadowDialog.getLatestDialog()).getListView();
        // Uses the enum ordinal as the list position, so this assumes the dialog lists categories
        // in BackupCategory's declaration order.
        int index = BackupCategory.PREFERENCES.ordinal();
        ranges.performItemClick(ranges.getAdapter().getView(index, null, ranges), index, index);
        // The first confirm accepts the range choice; the second, after the preview flagged
        // clearLocal appears, applies the clearing.
        confirmLatestDialog();
        await(() -> settings.preview != null && settings.preview.clearLocal);
        confirmLatestDialog();
        await(() -> !settings.busy);
        // Only the preferences range was ticked, so the owner's preferences file ends empty.
        assertTrue(prefs.getAll().isEmpty());
    }

    /**
     * Idling first lets the dialog be shown; idling after runs the work its positive button posts.
     */
    private static void confirmLatestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.i) ShadowDialog.getLatestDialog()).h(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Check {
        boolean done();
    }

    /**
     * Gives up after 50 rounds of 100 ms sleep plus 100 ms of looper time, then asserts once more
     * so a timeout fails as an assertion.
     */
    private static void await(Check check) throws InterruptedException {
        for (int i = 0; i < 50 && !check.done(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(check.done());
    }

    @Test
    public void aChosenLanguageIsStoredAndApplied() {
        LanguageSettingsActivity145 page = Robolectric.buildActivity(LanguageSettingsActivity145.class).setup().get();
        View root = page.getWindow().getDecorView();
        ((RadioButton) root.findViewWithTag("language145_choice_en")).performClick();
        // Lets the choice's posted work store the selection before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The raw selection is stored under the selection key of this preferences file, separate
        // from the owner-scoped settings.
        assertEquals("en", page.getSharedPreferences("sportmaster_language145", Context.MODE_PRIVATE).getString("selection", null));
        assertEquals("en", LanguageText.getAppLanguage(page));
        // The app restarts in it: the application locales now name it.
        assertEquals(LanguageText.toLocaleTag("en"), AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }
}
