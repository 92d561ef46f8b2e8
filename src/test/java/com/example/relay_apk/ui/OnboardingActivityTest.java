/*
 * Follows a new account's first launch. The account is signed in and both consents are stored, the
 * launcher opens onboarding, three pages and a ticked notice lead to setup, and setup's continue
 * lands in the shell with onboarding no longer needed.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.CoachService;
import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    @Test
    public void aNewAccountIsOnboardedAndLandsInTheShell() throws Exception {
        // A fresh sign-in on the stand-in, stored as the sign-in screen stores it: no onboarding yet.
        JSONObject account = CoachService.signIn("13700001234");
        Context ctx = Launcher.app();
        new app.session.SessionManager(ctx).login(account.getString("token"), account.getLong("user_id"), "13700001234");
        // commit writes synchronously, so both consent versions are in place before
        // Launcher.launch reads the preferences.
        ctx.getSharedPreferences("fpsr_consent", 0).edit().putInt("accepted_version", 7)
                .putInt("terms_accepted_version", 5).commit();

        Activity screen = Launcher.launch();
        assertEquals(OnboardingActivity.class, screen.getClass());
        OnboardingActivity onboarding = (OnboardingActivity) screen;
        // Three clicks, with the looper drained after each, reach the last page.
        for (int page = 0; page < 3; page++) {
            onboarding.nextButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The notice on the last page must be confirmed before going on.
        onboarding.shareCheckBox.setChecked(true);
        onboarding.nextButton.performClick();
        Activity next = Launcher.follow();
        assertEquals(OnboardingSetupActivity.class, next.getClass());

        OnboardingSetupActivity setup = (OnboardingSetupActivity) next;
        // Continue is clicked only after both the profile load and the goal load have finished.
        LoginActivityTest.await(() -> !setup.profilePending && !setup.goalPending);
        setup.continueButton.performClick();
        assertEquals(MainShellActivity.class, Launcher.follow().getClass());
        // needsOnboarding reads false once setup has completed.
        assertFalse(OnboardingActivity.needsOnboarding(setup));
        assertTrue(setup.isFinishing());
    }
}
