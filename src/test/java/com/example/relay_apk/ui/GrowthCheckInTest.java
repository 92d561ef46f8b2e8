/*
 * Signs in an account, opens the growth screen from the home tab and waits for the XP label to
 * read zero, then taps check-in and expects 20 XP and a disabled check-in button. The await helper
 * alternates real sleeps, which let the network threads answer, with advancing the main looper, so
 * that their results reach the views.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.example.relay_apk.R;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

/** The growth screen: today's check-in earns XP from the coach service and cannot be repeated. */
@RunWith(RobolectricTestRunner.class)
public class GrowthCheckInTest {
    /**
     * Polls up to 50 times, at 100 ms real time plus 100 ms looper time each, so about 5 s at
     * most; on timeout it returns quietly and the assertion that follows reports the label as it
     * stands.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    private static String text(GrowthActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** From the app's start: the home tab's growth button; gives the growth screen. */
    public static GrowthActivity openGrowth() {
        android.app.Activity shell = Launcher.launch();
        shell.findViewById(R.id.recentFeedbackButton).performClick();
        // The click must come first, since follow builds the activity the shell started last.
        return JobSteps.follow(shell);
    }

    @Test
    public void checkingInAddsTwentyXpOnce() throws Exception {
        Launcher.signIn(5501L, "growth-token");
        GrowthActivity growth = openGrowth();
        // Waiting on the "0 " prefix only detects that the service has answered; the exact text
        // with two spaces is checked on the next line.
        await(() -> text(growth, R.id.growth_xp).startsWith("0 "));
        assertEquals("0  XP", text(growth, R.id.growth_xp));

        growth.findViewById(R.id.growth_check_in).performClick();
        await(() -> text(growth, R.id.growth_xp).startsWith("20 "));
        assertEquals("20  XP", text(growth, R.id.growth_xp));
        // A disabled button is what keeps a second check-in from being sent.
        assertFalse(growth.findViewById(R.id.growth_check_in).isEnabled());
    }
}
