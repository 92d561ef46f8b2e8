package app.recap;

import com.example.relay_apk.ui.widget.RouteMapView;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

/**
 * Holds the RouteMapView for the RouteMapCallback interface and declares no methods of its own.
 */
public final class RouteMapHolder implements MapListener {
    public final RouteMapView mapView;

    public RouteMapHolder(RouteMapView mapView) {
        this.mapView = mapView;
    }
}
