/*
 * Robolectric tests of the route-drawing screen that dispatch taps as MotionEvents onto its map
 * view, then check the draft's point count and what the signed-in account's RouteStore holds after
 * a save. The first test walks from the app shell through the route library to the draw screen. It
 * taps three points, adds a finger stroke, saves, and brings the library back. The other two tests
 * build the draw screen directly through drawTwoPoints. They check that the save button turns off
 * during a save, and that the save prompt's listener stores an edited draft a second time. The
 * waitFor, click and text helpers come from RoutesJobTest.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import app.achievements.AppSupport;
import app.route.Route;
import app.route.RouteStore;
import app.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.Launcher;

/** Draw a route: three points tapped on the map and a finger stroke are saved as a route of the library. */
@RunWith(RobolectricTestRunner.class)
public class RouteDrawJobTest {

    @Test
    public void pointsTappedOnTheMapAreSavedIntoTheRouteLibrary() throws Exception {
        // Signing in comes first because the store read later is opened with
        // AppSupport.currentUserKey, so it must be this account's key.
        Launcher.signIn(6301L, "draw-token");
        Application app = ApplicationProvider.getApplicationContext();
        // The granted permission and the last known GPS fix set below give the screens a position
        // before any of them opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.15);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Clicking the discovery tab and then the library entry starts RouteLibraryActivity, which
        // Launcher.follow hands back.
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(com.example.relay_apk.R.id.tabLayout2).performClick();
        shell.findViewById(com.example.relay_apk.R.id.id_03da).performClick();
        RouteLibraryActivity library = (RouteLibraryActivity) Launcher.follow();
        // The newest controller in Launcher.launched is the library's; it is kept so the library
        // can be stopped while drawing and restarted afterwards.
        ActivityController<?> shown = Launcher.launched.get(Launcher.launched.size() - 1);
        RoutesJobTest.click(library, library.getString(com.example.relay_apk.R.string.discovery_draw_on_map));
        // The click only records the intent, so the draw screen is built here from that same
        // intent, carrying whatever extras the library put on it.
        Intent open = shadowOf(library).getNextStartedActivity();
        // Pausing and stopping the library matches the lifecycle the system gives a screen covered
        // by another.
        shown.pause().stop();
        RouteDrawActivity draw = Robolectric.buildActivity(RouteDrawActivity.class, open).setup().get();
        View root = draw.getWindow().getDecorView();
        // Taps are sent only once the map reports content.
        RoutesJobTest.waitFor(() -> draw.mapView.hasContent);

        View map = draw.mapView;
        // Taps are placed as fractions of the view's size, so on a 1000×800 view the first lands
        // at (200, 640) and the second at (500, 160).
        float w = map.getWidth(), h = map.getHeight();
        tap(map, w * 0.2f, h * 0.8f);
        tap(map, w * 0.5f, h * 0.2f);
        tap(map, w * 0.8f, h * 0.8f);
        assertEquals(3, draw.getDraft().pointCount());
        // A finger stroke: its samples from the first move to the lift become a second run.
        RoutesJobTest.click(draw, draw.getString(com.example.relay_apk.R.string.route_draw_mode_finger));
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, w * 0.4f, h * 0.5f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, w * 0.6f, h * 0.5f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, w * 0.8f, h * 0.5f, 0));
        // The two moves and the lift add three samples, so the count goes from 3 to 6.
        assertEquals(6, draw.getDraft().pointCount());

        ((android.widget.EditText) root.findViewWithTag("route_draw_name")).setText("湖边画线");
        root.findViewWithTag("route_draw_save").performClick();
        RouteStore store = RouteStore.create(app, AppSupport.currentUserKey(new SessionManager(app)), "running");
        // The save is awaited through hasUnsavedChanges before the store is read, since waitFor
        // keeps running the main looper until it turns false.
        RoutesJobTest.waitFor(() -> !draw.hasUnsavedChanges());
        // The first listed summary is taken as the saved route, which holds while this account's
        // store has no other routes.
        Route saved = store.readRoute(store.listRoutes(false).get(0).id);
        assertEquals(6, saved.points.size());

        // Restarting and resuming the library brings it back to the front, and its list must then
        // show the name typed in.
        shown.restart().resume();
        RoutesJobTest.waitFor(() -> RoutesJobTest.text(library.contentLayout).contains("湖边画线"));
    }

    @Test
    public void aRouteBeingSavedCannotBeSavedASecondTime() throws Exception {
        Launcher.signIn(6302L, "draw-twice-token");
        RouteDrawActivity draw = drawTwoPoints("两次保存");
        assertEquals(2, draw.getDraft().pointCount());
        View save = draw.getWindow().getDecorView().findViewWithTag("route_draw_save");
        // No looper idle comes between the click and the check, so the button must be off already
        // when performClick returns.
        save.performClick();
        // Until the save is back, the save button stays off, so the same draft is not written twice.
        assertFalse(save.isEnabled());
    }

    @Test
    public void theSavePromptSavesAnEditedDraftAgain() throws Exception {
        Launcher.signIn(6303L, "draw-prompt-token");
        Application app = ApplicationProvider.getApplicationContext();
        RouteDrawActivity draw = drawTwoPoints("提示保存");
        View map = draw.mapView;
        RouteStore store = RouteStore.create(app, AppSupport.currentUserKey(new SessionManager(app)), "running");
        // The prompt's listener is called directly with no dialog, built with the choice 1 that
        // the test uses as save.
        new RouteDrawDialogClickListener(draw, 1).onClick(null, 0);
        // The test waits on the view model's loading flag so the store is counted only after the
        // write.
        RoutesJobTest.waitFor(() -> !draw.viewModel.loading);
        assertEquals(1, store.listRoutes(false).size());
        // One more point, then the prompt's save again: the edited draft is stored as well.
        tap(map, map.getWidth() * 0.5f, map.getHeight() * 0.5f);
        // After the extra third point, a second save through the prompt adds a second route rather
        // than replacing the first, so the count goes from 1 to 2.
        new RouteDrawDialogClickListener(draw, 1).onClick(null, 0);
        RoutesJobTest.waitFor(() -> !draw.viewModel.loading);
        assertEquals(2, store.listRoutes(false).size());
    }

    /** The running draw screen with two points tapped on its map and the route's name entered. */
    private static RouteDrawActivity drawTwoPoints(String name) {
        Application app = ApplicationProvider.getApplicationContext();
        // The draw screen is started with the sport extra "running", which matches the store the
        // prompt test opens.
        RouteDrawActivity draw = Robolectric.buildActivity(RouteDrawActivity.class,
                new Intent(app, RouteDrawActivity.class).putExtra("sport", "running")).setup().get();
        View map = draw.mapView;
        tap(map, map.getWidth() * 0.2f, map.getHeight() * 0.8f);
        tap(map, map.getWidth() * 0.8f, map.getHeight() * 0.2f);
        ((android.widget.EditText) draw.getWindow().getDecorView().findViewWithTag("route_draw_name")).setText(name);
        return draw;
    }

    /** A finger tap as the map sees it: down and up at one spot, then past the double-tap wait. */
    public static void tap(View map, float x, float y) {
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, y, 0));
        // The lift comes 40 ms after the down. Idling 400 ms of main-looper time lets delayed tap
        // callbacks run before returning, so the next tap is a separate gesture.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
