package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import app.device.HudSessionManager;
import app.jaldaren.session.JaldaRenManager;
import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.qualerix.sprite.aiapp.externalapp.GlassesCompanionStandIn;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Launcher;

/** A watch workout relayed to the glasses: the watch's samples reach the glasses HUD and the relay screen. */
@RunWith(RobolectricTestRunner.class)
public class WatchRelayJobTest {
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** The app keeps one watch manager and one HUD per process; ones left from an earlier test's application go. */
    @Before
    public void freshProcessSingletons() throws Exception {
        JaldaRenManager.instance = null;
        java.lang.reflect.Field hud = HudSessionManager.class.getDeclaredField("shared");
        hud.setAccessible(true);
        hud.set(null, null);
    }

    @Test
    public void watchSamplesReachTheGlassesHud() throws Exception {
        Launcher.signIn(4403L, "relay-token");
        Application app = Launcher.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The glasses companion app is installed and offers its media-stream service.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.qualerix.sprite.aiapp";
        companion.versionCode = 10110000;
        shadowOf(app.getPackageManager()).installPackage(companion);
        GlassesCompanionStandIn glasses = new GlassesCompanionStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(GlassesCompanionStandIn.ACTION).setPackage("com.qualerix.sprite.aiapp"),
                new ComponentName("com.qualerix.sprite.aiapp", "MediaStreamService"), glasses);
        // A watch is paired and connected in Garmin Connect.
        ConnectIQ connectIq = ConnectIQ.getInstance(app, ConnectIQ.IQConnectType.WIRELESS);
        IQDevice watch = new IQDevice(5501L, "Forerunner");
        connectIq.pairDevice(watch, IQDevice.IQDeviceStatus.CONNECTED);

        // The user taps the relay app's icon: the launcher starts the activity of its MAIN/LAUNCHER entry.
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo entry = null;
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(icon, 0)) {
            if (r.activityInfo.name.endsWith(".MainActivity")) entry = r.activityInfo;
        }
        Activity relay = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity.class),
                icon.setClassName(entry.packageName, entry.name)).setup().get();
        // The user authorizes the glasses in the companion app.
        ShadowActivity.IntentForResult auth = shadowOf(relay).getNextStartedActivityForResult();
        shadowOf(relay).receiveResult(auth.intent, Activity.RESULT_OK,
                new Intent().putExtra("auth_result", 2001).putExtra("auth_token", "glasses-token"));
        idle(1000);
        assertEquals("眼镜已连接", ((MainActivity) relay).statusView.getText().toString());

        JSONObject sample = new JSONObject().put("activityType", "running").put("elapsedSec", 65)
                .put("distanceM", 250).put("heartRate", 142).put("frameSeq", 1);
        assertTrue(connectIq.receiveFromDevice(watch, "7125371f-0d48-4334-afd8-402c3e520f71",
                Collections.singletonList(sample.toString())));
        idle(1000);
        // The glasses show the HUD with the watch's sample, and the relay screen shows it too.
        JSONObject hud = new JSONObject(glasses.getCurrentCustomViewData());
        assertEquals("running", hud.getString("sport"));
        JSONObject trip = new JSONObject(hud.getString("trip"));
        assertEquals(142, trip.getInt("heartRate"));
        assertEquals("00:01:05", trip.getString("elapsed"));
        assertEquals("142", ((MainActivity) relay).heartRateView.getText().toString());
        // The glasses confirm each update, so the HUD stays up past the 5 s receipt deadline.
        idle(7000);
        assertEquals("HUD 显示中", HudSessionManager.getInstance(app).getStatusText());

        // Heart rate turned off among Settings' HUD fields (Profile, Settings) leaves the glasses.
        shadowOf(app).clearNextStartedActivities();
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout4.performClick();
        idle(0);
        shell.findViewById(com.example.relay_apk.R.id.menu_clear_bindings_row).performClick();
        Launcher.follow().getWindow().getDecorView().findViewWithTag("hud_heart").performClick();
        assertTrue(connectIq.receiveFromDevice(watch, "7125371f-0d48-4334-afd8-402c3e520f71",
                Collections.singletonList(sample.put("elapsedSec", 75).put("frameSeq", 2).toString())));
        idle(1000);
        trip = new JSONObject(new JSONObject(glasses.getCurrentCustomViewData()).getString("trip"));
        assertEquals("00:01:15", trip.getString("elapsed"));
        assertFalse(trip.has("heartRate"));
    }
}
