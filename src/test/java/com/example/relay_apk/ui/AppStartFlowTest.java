/*
 * Starts the app through Launcher.launch and checks where it lands. With no session it lands on
 * the sign-in screen. With a stored session it lands on the shell, on tab 1, with the sport home
 * fragment. When a session has no consent, the consent dialog appears before any content is built.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.ui4.SportHomeFragment;
import com.example.relay_apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Launcher;

/** The start from the launcher: splash, then the shell, which sends a visitor to sign in and asks for missing consent. */
@RunWith(RobolectricTestRunner.class)
public class AppStartFlowTest {

    @Test
    public void withoutSessionTheSignInScreenIsShown() {
        Activity onScreen = Launcher.launch();
        assertEquals(LoginActivity.class, onScreen.getClass());
    }

    @Test
    public void withStoredSessionTheHomeTabIsShown() {
        Launcher.signIn(1001L, "start-token");
        Activity onScreen = Launcher.launch();
        assertEquals(MainShellActivity.class, onScreen.getClass());
        MainShellActivity shell = (MainShellActivity) onScreen;
        // Index 1, not 0, is expected as the starting tab, and the fragment in mainContent must be
        // the sport home one.
        assertEquals(1, shell.selectedTab);
        Fragment tab = shell.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        assertTrue(tab instanceof SportHomeFragment);
    }

    @Test
    public void aSessionWithoutConsentIsAskedBeforeTheShellIsBuilt() {
        Launcher.signIn(1001L, "start-token");
        // Clearing the consent preferences leaves the session in place but removes any record of
        // accepted consent.
        Launcher.app().getSharedPreferences("fpsr_consent", Context.MODE_PRIVATE).edit().clear().commit();
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        // A missing mainContent view shows that the shell has not inflated its content while
        // consent is pending.
        assertNull(shell.findViewById(R.id.mainContent));
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting and then idling lets the shell finish building. After that,
        // needsConsentAccepted reports nothing left to accept.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RunShareHelper.needsConsentAccepted(shell));
        assertTrue(shell.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof SportHomeFragment);
    }
}
