/*
 * Robolectric tests check where the home screen's entries and the Me tab's rows lead, and that
 * every sub-screen key of SubScreenActivity opens a resumed page. The opens helper clicks each
 * listed view and compares the started activity with its expected name. The home test also
 * switches the current sport through the sport chip's sheet. The profile test first checks in on
 * the growth screen to earn XP, then reads the Me tab's growth row.
 */
package app.ui4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.workout.CoachHelpers;
import com.example.relay_apk.R;
import com.example.relay_apk.ui.GrowthActivity;
import com.example.relay_apk.ui.JobSteps;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.SubScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class HomeAndProfileTabTest {
    /** Clicks each view and checks the screen it starts: "Class" or "Class/screen extra". */
    private static void opens(Activity shell, Object[][] entries) {
        // Each entry is a view id followed by the expected name, either "Class" or "Class/screen".
        for (Object[] entry : entries) {
            shell.findViewById((Integer) entry[0]).performClick();
            // Idling the main looper lets any posted click handling run before the started intent
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent from the shadow's queue, so each click is
            // matched only against the intent it started.
            Intent next = shadowOf(shell).getNextStartedActivity();
            // The expected name is the failure message, so a click that starts nothing shows which
            // entry failed.
            assertNotNull(entry[1].toString(), next);
            // Package segments are stripped from the short class name. For example
            // ".ui.SubScreenActivity" with screen extra "devices" becomes
            // "SubScreenActivity/devices", and ".journey.JourneyActivity" becomes
            // "JourneyActivity".
            String opened = next.getComponent().getShortClassName().replace(".ui.", "").replace(".journey.", "")
                    .replace(".intercom.", "") + (next.hasExtra("screen") ? "/" + next.getStringExtra("screen") : "");
            assertEquals(entry[1], opened);
        }
    }

    @Test
    public void homeEntriesAndTheSportChip() {
        Launcher.signIn(5101L, "home-token");
        Activity shell = Launcher.launch();
        assertEquals(MainShellActivity.class, shell.getClass());
        // A non-empty greeting shows that the home screen has filled in its header.
        assertFalse(((TextView) shell.findViewById(R.id.greetingText)).getText().toString().isEmpty());
        // Several ids map to the same target, so each click is checked against its own expected
        // name.
        opens(shell, new Object[][] {
                {R.id.id_01b5, "SportPreflightActivity"}, {R.id.id_018d, "SportPreflightActivity"},
                {R.id.id_01b6, "TrainingThresholdActivity"}, {R.id.recentFeedbackButton, "GrowthActivity"},
                {R.id.id_01a4, "IntercomActivity"}, {R.id.id_01a3, "SportPreflightActivity"},
                {R.id.id_01a5, "JourneyActivity"}, {R.id.startRunButton, "SubScreenActivity/devices"},
                {R.id.id_01ac, "JalvenorLibraryActivity"}, {R.id.id_01ab, "RouteLibraryActivity"},
                {R.id.id_01a8, "RouteLibraryActivity"}, {R.id.id_01aa, "RouteLibraryActivity"},
                {R.id.id_01a9, "RouteDrawActivity"}, {R.id.id_01b0, "SubScreenActivity/activities"},
                {R.id.id_01b1, "SubScreenActivity/activities"}, {R.id.id_044e, "WorkoutPickerActivity"}});

        // The sport chip: the sheet offers the sports, and the one picked becomes the current sport.
        TextView chip = shell.findViewById(R.id.sportFab);
        chip.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.shell_sport_cycling).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sport chosen on the sheet is read back through CoachHelpers, and the chip's label
        // must not be empty.
        assertEquals("cycling", CoachHelpers.getCurrentSportMode(shell));
        assertTrue(chip.getText().length() > 0);
    }

    @Test
    public void profileRowsOpenWhatTheyName() {
        Launcher.signIn(5102L, "profile-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        // Today's check-in on the growth screen (home's growth button) earns XP toward Lv.2 (150 XP).
        shell.findViewById(R.id.recentFeedbackButton).performClick();
        GrowthActivity growth = JobSteps.follow(shell);
        TextView xp = growth.findViewById(R.id.growth_xp);
        // This waits until the XP text has its loaded form, digits then two spaces then "XP".
        JobSteps.await(() -> xp.getText().toString().matches("\\d+  XP"));
        growth.findViewById(R.id.growth_check_in).performClick();
        // The text no longer starts with "0 " once the check-in has added XP.
        JobSteps.await(() -> !xp.getText().toString().startsWith("0 "));
        // The total is the leading number of the XP text.
        int total = Integer.parseInt(xp.getText().toString().split(" ")[0]);
        shell.tabLayout4.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Me tab's growth row gives the XP still missing to the next level.
        TextView growthRow = shell.findViewById(R.id.menu_growth_body);
        JobSteps.await(() -> growthRow.getText().toString().contains("in total"));
        // For a total of 20 the row must read "130 XP to Lv.2 · 20 XP in total". The subtraction
        // only fits while the total stays under 150.
        assertEquals((150 - total) + " XP to Lv.2 · " + total + " XP in total", growthRow.getText().toString());
        // Each Me-tab row id is paired with the screen its click is expected to open.
        opens(shell, new Object[][] {
                {R.id.menu_clear_bindings_row, "SettingsActivity"}, {R.id.menu_generate_running_plan_row, "SubScreenActivity/shoes"},
                {R.id.menu_generate_cycle_plan_row, "BikesActivity"}, {R.id.menu_subscription_row, "SubScreenActivity/workouts"},
                {R.id.menu_sync_strava_row, "SubScreenActivity/tickets"}, {R.id.menu_about_row, "SubScreenActivity/notifs"},
                {R.id.menu_bluetooth_sensors_row, "SubScreenActivity/achievements"}, {R.id.menu_help_row, "SubScreenActivity/activities"},
                {R.id.menu_choose_device_row, "SubScreenActivity/calendar"}, {R.id.menu_connection_settings_row, "SubScreenActivity/devices"},
                {R.id.menu_connection_vendor_row, "SubScreenActivity/leaderboard"}, {R.id.menu_device_settings_row, "JalvenorLibraryActivity"},
                {R.id.menu_ant_scan_row, "RunGroupActivity"}, {R.id.menu_background_position_row, "InviteActivity"},
                {R.id.menu_records_goals_row, "JourneyActivity"}, {R.id.menu_settings, "GrowthActivity"},
                {R.id.menu_connection_status_dot, "EditProfileActivity"}});
    }

    @Test
    public void subScreensShowTheirPages() {
        Launcher.signIn(5103L, "sub-token");
        // There are twenty-one screen keys, each opened in a fresh activity below.
        String[] screens = {"devices", "insights", "activities", "calendar", "shoes", "achievements", "goals", "invites",
                "privacy", "tickets", "about", "leaderboard", "notifs", "persona", "subscription", "workouts", "chat",
                "nutrition", "hydration", "plan", "routes"};
        for (String screen : screens) {
            SubScreenActivity page = Robolectric.buildActivity(SubScreenActivity.class,
                    new Intent(Launcher.app(), SubScreenActivity.class).putExtra("screen", screen)).setup().get();
            // Idling lets fragment transactions posted during setup complete before the container
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = page.getSupportFragmentManager().findFragmentById(R.id.sub_fragment_container);
            // The screen key is the failure message. The check needs a fragment in the container
            // that is resumed while the activity is not finishing.
            assertTrue(screen, shown != null && shown.isResumed() && !page.isFinishing());
        }
    }
}
