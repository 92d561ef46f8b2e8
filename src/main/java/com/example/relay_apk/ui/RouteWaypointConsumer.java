package com.example.relay_apk.ui;

import java.util.Collections;
import java.util.function.BiConsumer;

/**
 * Receives a coordinate pair and uses it as the route start while a start point is
 * being picked, otherwise as the route end. Any previously planned route is dropped.
 */
public final class RouteWaypointConsumer implements BiConsumer<Double, Double> {
    public final RoutePlannerActivity activity;

    public RouteWaypointConsumer(RoutePlannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Double lat, Double lng) {
        double latitude = lat;
        double longitude = lng;
        if (!this.activity.ready || this.activity.saving || !this.activity.isKeyCurrent()) {
            return;
        }
        double[] selected = new double[]{latitude, longitude};
        // NaN, infinite or out-of-range coordinates are dropped silently: latitude 91 is rejected,
        // and exactly 90 is accepted.
        if (!Double.isFinite(selected[0]) || !Double.isFinite(selected[1])
                || Math.abs(selected[0]) > 90.0 || Math.abs(selected[1]) > 180.0) {
            return;
        }
        // A start pick is used once. Later points go to the end until start picking is switched on
        // again.
        if (this.activity.startActive) {
            this.activity.startPoint = selected;
            this.activity.startPicked = true;
            this.activity.startActive = false;
        } else {
            this.activity.endPoint = selected;
        }
        this.activity.refreshPins();
        // Any waypoint change discards the planned route and its saved state, so saving requires
        // planning again.
        this.activity.route = null;
        this.activity.routeSaved = false;
        this.activity.mapView.setWaypoints(Collections.emptyList());
        this.activity.showReadyStatus();
        this.activity.refreshControls();
        this.activity.refreshHint();
    }
}
