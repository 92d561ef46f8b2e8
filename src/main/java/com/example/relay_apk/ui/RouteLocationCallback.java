/*
 * Receives the outcome of a location request for the save-run map. A known location centres the
 * map on it. A null location or a failed request both make the activity load a map snapshot using
 * the stored location client.
 */
package com.example.relay_apk.ui;

import android.location.Location;

import com.example.relay_apk.ui.widget.RouteMapView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class RouteLocationCallback implements OnSuccessListener, OnFailureListener {
    public final SaveRunActivity activity;
    public final RouteMapView mapView;
    public final FusedLocationProviderClient fallback;

    public RouteLocationCallback(SaveRunActivity activity, RouteMapView mapView, FusedLocationProviderClient fallback) {
        this.activity = activity;
        this.mapView = mapView;
        this.fallback = fallback;
    }

    @Override
    public void onSuccess(Object result) {
        // The result arrives untyped and is cast to Location. A null result is then handled the
        // same way as a failure.
        Location loc = (Location) result;
        if (loc != null) SaveRunActivity.centerOnLocation(mapView, loc);
        else activity.loadMapSnapshot(mapView, fallback);
    }

    @Override
    public void onFailure(Exception e) {
        activity.loadMapSnapshot(mapView, fallback);
    }
}
