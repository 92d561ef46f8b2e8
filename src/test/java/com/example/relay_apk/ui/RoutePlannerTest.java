/*
 * Robolectric tests of RoutePlannerActivity. One gives the screen a last known GPS fix and taps
 * its map twice. It checks that the start and end points are filled, the status shows the road
 * hint in the screen's language, and both the road-planning and save buttons stay disabled. The
 * other checks that the summary line ends with the planner's note string. Its private tap helper
 * dispatches a down and an up 40 ms apart, then idles the main looper.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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

import app.i18n.LanguageText;

import com.example.relay_apk.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import testsupport.Launcher;

/** The start-to-end planner takes a start and an end from map taps and says road planning is not in this edition. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

    @Test
    public void startAndEndTapsSetThePinsAndRoadPlanningStaysOff() throws Exception {
        Launcher.signIn(6501L, "plan-token");
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.15);
        here.setAccuracy(5f);
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix is set as the GPS provider's last known location after the permission grant, so
        // the planner can place its map before any tap.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        RoutePlannerActivity planner = Robolectric.buildActivity(RoutePlannerActivity.class,
                new Intent(app, RoutePlannerActivity.class)).setup().get();
        // The map must report content before taps, or they would not reach a placed map.
        RoutesJobTest.waitFor(() -> planner.mapView.hasContent);
        View map = planner.mapView;
        // The first tap, lower left at (0.2w, 0.7h), is expected as the start; the second, upper
        // right, as the end.
        tap(map, map.getWidth() * 0.2f, map.getHeight() * 0.7f);
        tap(map, map.getWidth() * 0.8f, map.getHeight() * 0.3f);

        assertNotNull(planner.startPoint);
        assertNotNull(planner.endPoint);
        // The expected hint is resolved through LanguageText for the planner's own language, so
        // the assertion holds in whichever language the screen picks.
        assertEquals(LanguageText.text(LanguageText.resolveLanguage(planner), "road_hint"),
                planner.statusText.getText().toString());
        // Both buttons stay off even with start and end pins set.
        assertFalse(planner.planRealButton.isEnabled());
        assertFalse(planner.saveButton.isEnabled());
    }

    @Test
    public void theSummaryLineTellsThatThePointsGoToTencentMaps() {
        Launcher.signIn(6502L, "plan-note-token");
        Application app = ApplicationProvider.getApplicationContext();
        RoutePlannerActivity planner = Robolectric.buildActivity(RoutePlannerActivity.class,
                new Intent(app, RoutePlannerActivity.class)).setup().get();
        // Only the ending is checked, so any text may come before the note.
        assertTrue(planner.summaryText.getText().toString().endsWith(planner.getString(R.string.route_planner_note)));
    }

    private static void tap(View map, float x, float y) {
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 400 ms of looper time lets delayed tap handling finish before the next tap is
        // sent.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }
}
