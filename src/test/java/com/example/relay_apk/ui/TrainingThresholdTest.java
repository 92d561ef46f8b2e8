package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.CoachService;
import testsupport.Launcher;

/** Training thresholds are kept with the account on the coach service and read back from there. */
@RunWith(RobolectricTestRunner.class)
public class TrainingThresholdTest {
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void savedThresholdsComeBackOnTheNextVisit() throws Exception {
        Launcher.signIn(5701L, "threshold-token");
        CoachService.start();
        TrainingThresholdActivity first = Robolectric.buildActivity(TrainingThresholdActivity.class).setup().get();
        await(() -> first.currentThresholds != null);
        assertEquals(0L, first.currentThresholds.stamp);

        first.ftpInput.setText("250");
        first.paceInput.setText("5:05");
        first.wheelInput.setText("2105");
        first.saveButton.performClick();
        await(() -> first.currentThresholds != null && first.currentThresholds.stamp == 1L);
        assertEquals(1L, first.currentThresholds.stamp);

        TrainingThresholdActivity again = Robolectric.buildActivity(TrainingThresholdActivity.class).setup().get();
        await(() -> again.currentThresholds != null);
        assertEquals(250, again.currentThresholds.target);
        assertEquals(305, again.currentThresholds.value);
        assertEquals("2105", again.wheelInput.getText().toString());
    }
}
