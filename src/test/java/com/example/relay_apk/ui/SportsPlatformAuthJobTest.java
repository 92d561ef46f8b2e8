/*
 * Walks a sports platform from My devices to connected and back. CoachService is started first so
 * that the authorization flow has a server to redirect to. The test follows the browser intent,
 * completes the redirect itself over HTTP with a code and the original state, then refreshes and
 * finds the connected label inside Polar's card. settleUntil lets the okhttp callbacks and
 * main-looper work run. findText locates each control by its exact text.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.example.relay_apk.R;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.CoachService;
import testsupport.Launcher;

/** Sports platforms from "My devices": the list, a platform's authorization page in the browser, and the platform connected after it. */
@RunWith(RobolectricTestRunner.class)
public class SportsPlatformAuthJobTest {
    @Test
    public void authorisedPlatformShowsAsConnected() throws Exception {
        CoachService.start();
        Launcher.signIn(4407L, "platform-token");
        Application app = Launcher.app();
        FragmentActivity devices = JobSteps.openMyDevices();
        findText(devices.getWindow().getDecorView(), "管理平台").performClick();
        SportsPlatformsActivity screen = (SportsPlatformsActivity) Launcher.follow();
        View page = screen.getWindow().getDecorView();
        settleUntil(() -> findText(page, "Polar Flow") != null);

        // Polar goes straight to its authorization page; the app opens it after asking.
        View polar = findText(page, "Polar Flow");
        while (findText(polar, "Authorize") == null) polar = (View) polar.getParent();
        findText(polar, "Authorize").performClick();
        settleUntil(() -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Continue in browser") != null);
        Dialog ask = ShadowDialog.getLatestDialog();
        findText(ask.getWindow().getDecorView(), "Continue in browser").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The browser intent is read from the application's shadow.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page1 = browser.getData();
        assertEquals("flow.polar.com", page1.getHost());

        // The user allows access; Polar sends the browser back to the coach service with a code.
        Uri back = Uri.parse(page1.getQueryParameter("redirect_uri")).buildUpon()
                .appendQueryParameter("code", "polar-code").appendQueryParameter("state", page1.getQueryParameter("state")).build();
        // This is a real HTTP request to the coach service, which must answer 200 for the
        // authorization to be saved.
        try (Response done = new OkHttpClient().newCall(new Request.Builder().url(back.toString()).build()).execute()) {
            assertEquals(200, done.code());
        }
        findText(page, "Refresh platform status").performClick();
        settleUntil(() -> findText(page, "已保存授权 · 需实际读取验证") != null);
        View connected = findText(page, "已保存授权 · 需实际读取验证");
        assertNotNull(connected);
        // The connected label's parent must also hold "Polar Flow", so the status belongs to
        // Polar's card.
        View card = (View) connected.getParent();
        assertTrue(findText(card, "Polar Flow") != null);

        // Disconnecting drops the saved authorization again.
        findText(card, "Disconnect this platform").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // button1 is the dialog's positive button.
        confirm.findViewById(android.R.id.button1).performClick();
        settleUntil(() -> findText(page, "已保存授权 · 需实际读取验证") == null);
        assertNull(findText(page, "已保存授权 · 需实际读取验证"));
    }

    /** Lets the coach calls (on okhttp's threads) answer and their results run, until done holds (at most 20 s). */
    private static void settleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 100 ms, about 20 s. The loop ends without asserting, so callers
        // check the result themselves.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    private static View findText(View v, String text) {
        // contentEquals compares the full text, so partial matches never count.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // The search is depth-first in child order and returns the first match. It gives null when
        // nothing matches.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
