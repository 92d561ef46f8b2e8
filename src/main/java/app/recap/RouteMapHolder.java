package app.recap;

import com.example.relay_apk.ui.widget.RouteMapView;

import mapevents.RouteMapCallback;

/**
 * Holds the RouteMapView for the RouteMapCallback interface and declares no methods of its own.
 */
public final class RouteMapHolder implements RouteMapCallback {
    public final RouteMapView mapView;

    public RouteMapHolder(RouteMapView mapView) {
        this.mapView = mapView;
    }
}
