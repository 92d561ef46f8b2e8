/*
 * Signs a user in, opens the shell's fourth tab, taps log out and confirms the dialog. It then
 * checks that the stored token is gone and that the next activity started is LoginActivity.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.session.SessionManager;
import com.example.relay_apk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    @Test
    public void signingOutClearsTheSessionAndReturnsToSignIn() {
        Launcher.signIn(3301L, "sign-out-token");
        Activity shell = Launcher.launch();
        assertEquals(MainShellActivity.class, shell.getClass());
        ((MainShellActivity) shell).tabLayout4.performClick();
        // Each idle runs the main-looper work posted by the click before it, such as showing the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        shell.findViewById(R.id.logout_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation dialog: sign out.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new SessionManager reads the stored token fresh, so a null here means the session was
        // cleared, not just an in-memory copy.
        assertNull(new SessionManager(shell).getToken());
        assertEquals(LoginActivity.class, Launcher.follow().getClass());
    }
}
