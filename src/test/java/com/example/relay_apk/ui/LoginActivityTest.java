package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import java.util.function.BooleanSupplier;

import app.session.SessionManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.CoachService;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;

    /** Runs the main looper until the condition holds; replies come from the stand-in's threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Before
    public void open() {
        CoachService.start();
        // The privacy and terms versions that the start's consent dialog stores.
        Context ctx = androidx.test.core.app.ApplicationProvider.getApplicationContext();
        ctx.getSharedPreferences("fpsr_consent", 0).edit().putInt("accepted_version", 7)
                .putInt("terms_accepted_version", 5).commit();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(2131231280)).setChecked(true);
    }

    @Test
    public void signsInWithTheCodeTheServiceSentAndLandsInTheShell() throws Exception {
        String phone = "13912345678";
        login.phoneInput.setText(phone);
        login.sendCodeButton.performClick();
        await(() -> CoachService.smsCode(phone) != null && !login.sendCodeState.sending);
        login.codeInput.setText(CoachService.smsCode(phone));
        login.loginButton.performClick();
        SessionManager session = new SessionManager(login);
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
        assertNotNull(login.codeInput.getError());
        login.codeInput.setText("000000");
        long before = login.requestSeq;
        login.loginButton.performClick();
        await(() -> login.loginButton.isEnabled() && login.requestSeq > before);
        assertNull(new SessionManager(login).getToken());
        assertFalse(login.isFinishing());
    }
}
