/*
 * Drives the Huawei Health authorisation under Robolectric. The test reaches the screen through
 * the watch card on "My devices", ticks consent and taps authorize. It then captures the sign-in
 * intent started for a result and sends back a result that grants the requested scopes. The first
 * test checks the screen's state, status text and retry button after the grant, then expects
 * syncing to end in state 12 with the auth_fail text. The second stops the screen before the
 * result arrives and resumes it afterwards, and expects the same state 6.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.example.relay_apk.R;
import com.huawei.hms.support.account.AccountAuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Launcher;

/** Authorise Huawei Health from "My devices": consent, HUAWEI ID sign-in, and the granted scope read back. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiHealthAuthJobTest {
    /**
     * Scope the sign-in intent must request; the tests echo the requested scopes back unchanged.
     */
    private static final String SPORT_READ = "https://www.huawei.com/healthkit/extend/sport.read";

    @Test
    public void signInGrantingSportReadAuthorisesTheScreen() {
        Launcher.signIn(4406L, "huawei-token");
        HuaweiHealthActivity screen = openFromMyDevices();

        screen.consentCheckBox.performClick();
        screen.authorizeButton.performClick();
        // receiveResult later matches on this intent to find the request code the screen used.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AccountAuthManager.ACTION_SIGN_IN, signIn.intent.getAction());
        String[] scopes = signIn.intent.getStringArrayExtra(AccountAuthManager.EXTRA_SCOPES);
        assertTrue(java.util.Arrays.asList(scopes).contains(SPORT_READ));

        // HMS Core answers: the account granted what was asked.
        Intent granted = new Intent().putExtra(AccountAuthManager.EXTRA_STATUS, 0)
                .putExtra(AccountAuthManager.EXTRA_OPEN_ID, "open-4406")
                .putExtra(AccountAuthManager.EXTRA_SCOPES, scopes);
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, granted);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, screen.state);
        // Reading the expected text through the screen's own getString keeps the check tied to the
        // app's resources rather than a literal.
        assertEquals(screen.getString(2131820883), screen.statusView.getText().toString());
        assertTrue(screen.retryButton.isEnabled());

        // Syncing today's data ends in the authorization error: the app has no Health Kit read behind it.
        screen.syncButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, screen.state);
        assertEquals(screen.getString(R.string.auth_fail), screen.statusView.getText().toString());
    }

    /** On a phone the sign-in screen covers this one: the grant it brings back is read once the screen is back. */
    @Test
    public void theGrantIsReadWhenTheScreenComesBackFromTheSignIn() {
        Launcher.signIn(4407L, "huawei-back-token");
        HuaweiHealthActivity screen = openFromMyDevices();
        screen.consentCheckBox.performClick();
        screen.authorizeButton.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // The last controller in Launcher.launched is taken as the one that built this screen
        // through follow.
        org.robolectric.android.controller.ActivityController<?> controller = Launcher.launched.get(Launcher.launched.size() - 1);
        // Pause and then stop, in lifecycle order, so that the result arrives while the screen is
        // stopped.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountAuthManager.EXTRA_STATUS, 0).putExtra(AccountAuthManager.EXTRA_OPEN_ID, "open-4407")
                .putExtra(AccountAuthManager.EXTRA_SCOPES, signIn.intent.getStringArrayExtra(AccountAuthManager.EXTRA_SCOPES)));
        // State 6 is checked only after restart and resume, so it covers reading the grant on
        // return.
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, screen.state);
    }

    /** Opens the Huawei Health screen from the watch card's button on "My devices". */
    private static HuaweiHealthActivity openFromMyDevices() {
        FragmentActivity devices = JobSteps.openMyDevices();
        View card = findText(devices.getWindow().getDecorView(), Launcher.app().getString(R.string.huawei_watch_name));
        while (card.findViewWithTag("device_action_btn") == null) card = (View) card.getParent();
        card.findViewWithTag("device_action_btn").performClick();
        return (HuaweiHealthActivity) Launcher.follow();
    }

    /**
     * Depth-first search that returns the first view whose text equals text exactly (contentEquals
     * also accepts styled text), or null.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
