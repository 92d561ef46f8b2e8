/*
 * Signs in, opens the threshold screen from the account button, saves an FTP, a pace and a wheel
 * size, then opens a new screen and checks that the saved values load back into it.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.example.relay_apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

/** Training thresholds are kept with the account on the coach service and read back from there. */
@RunWith(RobolectricTestRunner.class)
public class TrainingThresholdTest {
    /** Opens the thresholds from the home tab's account button, as a signed-in user does. */
    public static TrainingThresholdActivity open(Activity shell) {
        shell.findViewById(R.id.id_01b6).performClick();
        TrainingThresholdActivity screen = JobSteps.follow(shell);
        // open returns only once currentThresholds has loaded, so callers can read it straight
        // away.
        JobSteps.await(() -> screen.currentThresholds != null);
        return screen;
    }

    @Test
    public void savedThresholdsComeBackOnTheNextVisit() throws Exception {
        Launcher.signIn(5701L, "threshold-token");
        Activity shell = Launcher.launch();
        TrainingThresholdActivity first = open(shell);
        // A fresh account starts at stamp 0, and one save moves it to 1.
        assertEquals(0L, first.currentThresholds.stamp);

        first.ftpInput.setText("250");
        first.paceInput.setText("5:05");
        first.wheelInput.setText("2105");
        first.saveButton.performClick();
        // Waits on the stamp, because the thresholds loaded on the first visit are already
        // non-null.
        JobSteps.await(() -> first.currentThresholds != null && first.currentThresholds.stamp == 1L);
        assertEquals(1L, first.currentThresholds.stamp);
        first.finish();

        TrainingThresholdActivity again = open(shell);
        assertEquals(250, again.currentThresholds.target);
        // The pace 5:05 comes back as 305, which is 5 × 60 + 5 seconds.
        assertEquals(305, again.currentThresholds.value);
        assertEquals("2105", again.wheelInput.getText().toString());
    }
}
