/*
 * Drives the sign-in screen from the launcher on Robolectric. Each test first answers the opening
 * dialog and ticks a box, then types a phone number and a code and clicks. Replies arrive off the
 * main thread, so await polls a condition while draining the main looper; the onboarding test
 * reuses await.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.util.function.BooleanSupplier;

import app.session.SessionManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import testsupport.CoachService;
import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;

    /** Runs the main looper until the condition holds; replies come from the stand-in's threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so one that already holds costs no sleep; at
        // most 200 passes of 25 ms each, about 5 s of wall time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is read once more, so a timeout fails here with this message.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * From the launcher on a new device: the sign-in screen, where the privacy policy and terms
     * are accepted and the agreement box is ticked.
     */
    @Before
    public void open() {
        Activity start = Launcher.launch();
        assertEquals(LoginActivity.class, start.getClass());
        login = (LoginActivity) start;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        login.findViewById(2131231280).performClick();
    }

    @Test
    public void signsInWithTheCodeTheServiceSentAndLandsInTheShell() throws Exception {
        String phone = "13912345678";
        login.phoneInput.setText(phone);
        login.sendCodeButton.performClick();
        // Waits until the service has a code for this phone and the screen has left its sending
        // state, so the code is typed after the send has finished.
        await(() -> CoachService.smsCode(phone) != null && !login.sendCodeState.sending);
        login.codeInput.setText(CoachService.smsCode(phone));
        login.loginButton.performClick();
        SessionManager session = new SessionManager(login);
        // A fresh SessionManager reads the stored values, and the token appears once the login
        // reply has been stored.
        await(() -> session.getToken() != null);
        assertTrue(session.getUserId() > 0);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainShellActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusesAnEmptyOrWrongCode() throws Exception {
        String phone = "13912345679";
        login.phoneInput.setText(phone);
        login.loginButton.performClick();
        // This is checked right after the click, without waiting, so the empty code is refused on
        // the click itself.
        assertNotNull(login.codeInput.getError());
        login.codeInput.setText("000000");
        // The sequence number is taken before the click so that the wrong-code reply can be told
        // apart; an enabled button alone could already be true.
        long before = login.requestSeq;
        login.loginButton.performClick();
        await(() -> login.loginButton.isEnabled() && login.requestSeq > before);
        assertNull(new SessionManager(login).getToken());
        assertFalse(login.isFinishing());
    }
}
