package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import app.achievements.AppSupport;
import app.route.RouteStore;
import app.route.RouteUtils;
import app.session.SessionManager;
import com.example.relay_apk.navigation.RouteNavigationService;
import com.qualerix.sprite.aiapp.externalapp.GlassesCompanionStandIn;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testsupport.Launcher;

/** Job 8, navigate: a stored route is followed with fed GPS fixes; leaving it is reported. */
@RunWith(RobolectricTestRunner.class)
public class RouteNavigationJobTest {

    @Test
    public void aRouteIsFollowedWithFedFixesAndLeavingItIsShown() throws Exception {
        Launcher.signIn(6501L, "nav-token");
        LocationManager gps = ApplicationProvider.getApplicationContext().getSystemService(LocationManager.class);
        RouteNavigationActivity screen = navigateTheNorthLine(gps, () -> { });
        RoutesJobTest.waitFor(() -> screen.guidanceText.getText().toString().contains("0.83 km left"));

        // Five seconds 100 m east of the line.
        for (int i = 0; i < 6; i++) {
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1_000);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
            feed(gps, 30.2530 + i * 0.0001, 120.15104);
        }
        RoutesJobTest.waitFor(() -> screen.guidanceText.getText().toString().contains("已偏离参考 GPX"));
        assertTrue(RouteNavigationService.currentState.isNavigating);
    }

    /** Glasses paired on "My devices" are given the route's map while it is navigated, and the HUD names it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theGlassesGetTheRouteMap() throws Exception {
        Launcher.signIn(6504L, "nav-glasses-token");
        LocationManager gps = ApplicationProvider.getApplicationContext().getSystemService(LocationManager.class);
        GlassesCompanionStandIn[] glasses = new GlassesCompanionStandIn[1];
        navigateTheNorthLine(gps, () -> glasses[0] = JobSteps.pairGlasses());
        RoutesJobTest.waitFor(() -> glasses[0].getCurrentCustomViewData() != null
                && !glasses[0].getCurrentCustomViewData().contains("\"route_image\":\"route_blank\""));
        String map = new JSONObject(glasses[0].getCurrentCustomViewData()).getString("route_image");
        assertEquals(map, new JSONArray(glasses[0].getCurrentIcons()).getJSONObject(0).getString("name"));

        // The cue handed to the glasses' session gives what remains of the 1.1 km line, in its
        // route too, and no arrival while the runner is off the line.
        app.device.HudSessionManager hud = app.device.HudSessionManager.getInstance(ApplicationProvider.getApplicationContext());
        RoutesJobTest.waitFor(() -> hud.navigationCue != null && hud.navigationCue.segment != null && hud.navigationCue.distanceM < 900);
        assertEquals(hud.navigationCue.distanceM, hud.navigationCue.segment.maxLimit, 0.001);
        for (int i = 0; i < 6; i++) {
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1_000);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
            feed(gps, 30.2530 + i * 0.0001, 120.15104);
        }
        RoutesJobTest.waitFor(() -> RouteNavigationService.currentState.error.contains("已偏离参考 GPX"));
        assertFalse(hud.navigationCue.offRoute);
        assertFalse(hud.navigationCue.segment.valid);
    }

    /** A step taken before the app is launched. */
    interface Step {
        void run() throws Exception;
    }

    /**
     * A stored route "北线" is opened from the discovery tab and navigated from a fix at its start
     * (after before); gives the navigation screen once the service navigates and has a fix on the line.
     */
    static RouteNavigationActivity navigateTheNorthLine(LocationManager gps, Step before) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        storeNorthLine();
        shadowOf(gps).setLocationEnabled(true);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        feed(gps, 30.2501, 120.15);
        before.run();

        RouteNavigationActivity screen = openNorthLine();
        RoutesJobTest.waitFor(() -> RoutesJobTest.find(screen.getWindow().getDecorView(), "Start navigating along the route").isEnabled());
        RoutesJobTest.click(screen, "Start navigating along the route");
        assertEquals("aisportagent.navigation.START", shadowOf(screen).getNextStartedService().getAction());
        // The system runs the navigation service that the screen started.
        RoutesJobTest.waitFor(() -> Launcher.service(RouteNavigationService.class) != null
                && Launcher.service(RouteNavigationService.class).navigator != null);
        feed(gps, 30.2525, 120.15);
        return screen;
    }

    @Test
    public void aRouteOpenWhenAnotherAccountSignsInAsksToBeOpenedAgain() throws Exception {
        Launcher.signIn(6502L, "nav-token-2");
        storeNorthLine();
        RouteNavigationActivity screen = openNorthLine();
        RoutesJobTest.waitFor(() -> screen.routeActions.getVisibility() == android.view.View.VISIBLE);
        Launcher.signIn(6503L, "nav-token-3");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(screen.getString(com.example.relay_apk.R.string.route_nav_account_switched), screen.statusText.getText().toString());
        assertEquals(android.view.View.GONE, screen.routeActions.getVisibility());
    }

    /** The route 北线 (1.1 km north along 120.15° E), stored on this phone for the signed-in account. */
    static void storeNorthLine() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        String owner = AppSupport.currentUserKey(new SessionManager(app));
        RouteStore.create(app, owner, "running").saveNew(RouteUtils.parseGpx(new ByteArrayInputStream((
                "<gpx><trk><name>北线</name><trkseg><trkpt lat=\"30.2500\" lon=\"120.15\"/>"
                + "<trkpt lat=\"30.2550\" lon=\"120.15\"/><trkpt lat=\"30.2600\" lon=\"120.15\"/></trkseg></trk></gpx>")
                .getBytes(StandardCharsets.UTF_8))));
    }

    /** From the app's start: Discovery → routes on this phone → 北线. */
    static RouteNavigationActivity openNorthLine() {
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(com.example.relay_apk.R.id.tabLayout2).performClick();
        JobSteps.click(shell, "Routes on this phone");
        JobSteps.await(() -> JobSteps.withText(shell.getWindow().getDecorView(), "北线") != null);
        ((android.view.View) JobSteps.withText(shell.getWindow().getDecorView(), "北线").getParent().getParent()).performClick();
        return (RouteNavigationActivity) Launcher.follow();
    }

    /** A fresh, accurate GPS fix at this point, as the phone reports it. */
    static void feed(LocationManager gps, double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(fix);
    }
}
