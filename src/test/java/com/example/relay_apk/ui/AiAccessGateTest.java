/*
 * Checks the gate that RunShareHelper.requirePaidAccess puts in front of a paid feature. With the
 * default entitlement answer, or with no stored session, the callback never runs and a dialog is
 * shown. With an answer that marks ai_coach allowed, the callback runs and no dialog appears.
 * screen() starts the coach service and opens the companion coach for the running domain, and
 * waitFor polls until either outcome shows.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.CoachService;
import testsupport.Launcher;

/** Paid AI features run only after the coach service confirms the account's entitlement. */
@RunWith(RobolectricTestRunner.class)
public class AiAccessGateTest {
    private static CompanionCoachActivity screen() {
        CoachService.start();
        return Robolectric.buildActivity(CompanionCoachActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), CompanionCoachActivity.class).putExtra("domain", "running"))
                .setup().get();
    }

    /**
     * Polls at most 30 times, each a 100 ms real sleep plus 100 ms of looper time, which is about
     * three seconds. It stops early once the callback has run or any dialog exists, because either
     * one ends the gate's decision.
     */
    private static void waitFor(AtomicBoolean ran) throws InterruptedException {
        for (int i = 0; i < 30 && !ran.get() && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void unpaidOrSignedOutAccountsAreToldAndNothingRuns() throws Exception {
        Launcher.signIn(5401L, "gate-token");
        CompanionCoachActivity activity = screen();
        AtomicBoolean ran = new AtomicBoolean();
        // The stand-in answers unpaid unless a test says otherwise.
        RunShareHelper.requirePaidAccess(activity, "ai_coach", () -> ran.set(true));
        waitFor(ran);
        assertFalse(ran.get());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotNull(shown);
        assertTrue(shown.isShowing());

        // Resetting the recorded dialog and clearing the session preferences turns the second call
        // into a signed-out one, so any dialog found afterwards must be a new one.
        ShadowDialog.reset();
        ApplicationProvider.getApplicationContext().getSharedPreferences("fpsr_session", 0).edit().clear().commit();
        RunShareHelper.requirePaidAccess(activity, "ai_coach", () -> ran.set(true));
        // A single idle is used here instead of waitFor, so the signed-out refusal must come from
        // work that is already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ran.get());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aConfirmedEntitlementLetsTheFeatureRun() throws Exception {
        Launcher.signIn(5402L, "gate-paid-token");
        JSONObject features = new JSONObject();
        for (String f : new String[] {"ai_coach", "ai_training", "realtime_companion"}) {
            features.put(f, new JSONObject().put("allowed", true).put("available", true)
                    .put("reason", "allowed").put("expires_at", JSONObject.NULL));
        }
        // Every one of the three features is allowed and available with a null expiry, and user_id
        // matches the signed-in account 5402.
        String paid = new JSONObject().put("schema_version", 1).put("user_id", 5402L).put("token_version", 1)
                .put("server_time", "2026-01-01T00:00:00Z").put("expires_at", JSONObject.NULL)
                .put("features", features).toString();
        CoachService.override("GET", "/me/ai-entitlements", body -> paid);
        try {
            CompanionCoachActivity activity = screen();
            AtomicBoolean ran = new AtomicBoolean();
            RunShareHelper.requirePaidAccess(activity, "ai_coach", () -> ran.set(true));
            waitFor(ran);
            assertTrue(ran.get());
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // Passing null in finally removes the paid answer, even when an assertion fails, so it
            // does not carry into other tests.
            CoachService.override("GET", "/me/ai-entitlements", null);
        }
    }
}
