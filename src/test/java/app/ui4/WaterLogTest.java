/*
 * Drives the hydration screen from the app's start under Robolectric and checks its summary line
 * after each step. openWaterLog opens the plan tab, clicks the row that carries the given label,
 * and reads the WaterLogFragment from the sub-screen's fragment container. The first test adds a
 * 100 ml glass, raises the goal through the goal dialog, and deletes the glass with a long press.
 * The second makes the coach service's goal PATCH fail during the restore, then saves the typed
 * goal. Each assertion follows an await on the summary text, because the fragment rewrites that
 * text only after the service answers.
 */
package app.ui4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.JobSteps;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.SubScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.CoachService;
import testsupport.Launcher;

/** The hydration log: a glass added on the phone is kept by the coach service and counted, against the goal set; a long press deletes it. */
@RunWith(RobolectricTestRunner.class)
public class WaterLogTest {
    /** From the app's start: the plan tab, then its "today's water" row, labelled label; gives the hydration screen. */
    public static WaterLogFragment openWaterLog(String label) {
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout3.performClick();
        View root = shell.getWindow().getDecorView();
        // The plan tab fills its rows after loading. Without this wait, withText on the next line
        // could still return null.
        JobSteps.await(() -> JobSteps.withText(root, label) != null);
        View row = JobSteps.withText(root, label);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        // The row's click starts a SubScreenActivity from the shell, and follow returns that
        // activity.
        SubScreenActivity screen = JobSteps.follow(shell);
        return (WaterLogFragment) screen.getSupportFragmentManager().findFragmentById(R.id.sub_fragment_container);
    }

    @Test
    public void anAddedGlassIsCountedForToday() throws Exception {
        Launcher.signIn(5601L, "water-token");
        WaterLogFragment water = openWaterLog("Today's hydration");
        // A prefix of "0 /" matches whatever goal loads, so the exact starting goal of 2000 ml is
        // checked by the assertion rather than by the wait.
        JobSteps.await(() -> water.summaryText.getText().toString().startsWith("0 /"));
        assertEquals("0 / 2000 ml", water.summaryText.getText().toString());

        // The full-width "＋100" preset logs one glass, so the count goes from 0 to 100 against the
        // same 2000 ml goal.
        JobSteps.withText(water.getView(), "＋100").performClick();
        JobSteps.await(() -> water.summaryText.getText().toString().startsWith("100 /"));
        assertEquals("100 / 2000 ml", water.summaryText.getText().toString());

        // A daily goal of 2500 ml from the goal dialog.
        water.getView().findViewById(2131231187).performClick();
        // Idling the main looper lets the click's posted work show the dialog before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog goal = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) goal.findViewById(2131231188)).setText("2500");
        goal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the goal changes here, so the wait keys on the suffix: 100 / 2000 ml becomes 100 /
        // 2500 ml while the count stays 100.
        JobSteps.await(() -> water.summaryText.getText().toString().endsWith("/ 2500 ml"));
        assertEquals("100 / 2500 ml", water.summaryText.getText().toString());

        // A long press on the logged glass deletes it.
        ((View) JobSteps.withText(water.logContainer, "+100 ml").getParent()).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JobSteps.await(() -> water.summaryText.getText().toString().startsWith("0 /"));
        assertEquals("0 / 2500 ml", water.summaryText.getText().toString());
    }

    @Test
    public void saveAfterAFailedRestoreSendsTheEnteredGoal() throws Exception {
        Launcher.signIn(5602L, "water-goal-token");
        WaterLogFragment water = openWaterLog("Today's hydration");
        JobSteps.await(() -> water.summaryText.getText().toString().startsWith("0 /"));
        water.getView().findViewById(2131231187).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog goal = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) goal.findViewById(2131231188)).setText("2500");

        // Restoring the estimated goal fails once; then the entered 2500 ml is saved.
        CoachService.override("PATCH", "/nutrition/water/goal", body -> "unavailable");
        try {
            goal.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // After the failed restore the dialog stays open with the typed 2500, and the save
            // button is usable again once this wait passes.
            JobSteps.await(() -> goal.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        } finally {
            // Clearing the override with null in finally lets later PATCH requests reach the
            // service again, even when the await above throws.
            CoachService.override("PATCH", "/nutrition/water/goal", null);
        }
        goal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for both the closed dialog and an unchanged count of 0 shows that the save only
        // touched the goal.
        JobSteps.await(() -> !goal.isShowing() && water.summaryText.getText().toString().startsWith("0 /"));
        JobSteps.await(() -> water.summaryText.getText().toString().endsWith("/ 2500 ml"));
        assertEquals("0 / 2500 ml", water.summaryText.getText().toString());
    }
}
