/*
 * Applies loaded photo pins to a RunActivity once a load finishes. run drops the result when
 * sequence no longer equals loadGeneration, when the activity is finishing or destroyed, or when
 * routeSource is no longer the active run record. Otherwise it shows the lap count from mapLevel,
 * stores the pins as a flat coordinate array and passes the same list to the route map.
 */
package com.example.relay_apk.ui;

import com.example.relay_apk.ui.widget.RouteMapView;

import app.workout.PhotoCaptureAnchor;

public final class RoutePinsUpdate implements Runnable {
    public final RunActivity activity;
    public final int mapLevel;
    public final PhotoCaptureAnchor routeSource;
    public final java.util.ArrayList photos;
    public final int sequence;

    public RoutePinsUpdate(RunActivity activity, int sequence, PhotoCaptureAnchor routeSource, int mapLevel, java.util.ArrayList photos) {
        this.activity = activity;
        this.sequence = sequence;
        this.routeSource = routeSource;
        this.mapLevel = mapLevel;
        this.photos = photos;
    }

    @Override
    public void run() {
        RunActivity runActivity = this.activity;
        java.util.ArrayList pins = this.photos;
        // A result whose sequence differs from loadGeneration belongs to an older load and is
        // discarded, so it does not overwrite newer pins.
        if (sequence != runActivity.loadGeneration || runActivity.isFinishing() || runActivity.isDestroyed() || !runActivity.isActiveRunRecord(routeSource)) {
            return;
        }
        runActivity.showLapCount(mapLevel);
        // Two doubles per pin: pins {a, b} give {a[0], a[1], b[0], b[1]}, and an empty list gives
        // an empty array. Each element must be a double[] with at least two values.
        runActivity.photoPinCoords = new double[pins.size() * 2];
        for (int i = 0; i < pins.size(); i++) {
            runActivity.photoPinCoords[i * 2] = ((double[]) pins.get(i))[0];
            runActivity.photoPinCoords[i * 2 + 1] = ((double[]) pins.get(i))[1];
        }
        RouteMapView routeMapView = runActivity.routeMapView;
        // Without a map view the flat coordinates are still stored, and the visibility update
        // below still runs.
        if (routeMapView != null) {
            routeMapView.setPhotoPins(pins);
        }
        runActivity.updateRouteMapVisibility();
    }
}
