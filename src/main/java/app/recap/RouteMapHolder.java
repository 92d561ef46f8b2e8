package app.recap;

import com.example.relay_apk.ui.widget.RouteMapView;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

/**
 * Listens to the map's camera for the RouteMapView: a zoom change may need over-zoom tiles and
 * changes the editing hint.
 */
public final class RouteMapHolder implements MapListener {
    public final RouteMapView mapView;

    public RouteMapHolder(RouteMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        return false;
    }

    @Override
    public boolean onZoom(ZoomEvent event) {
        mapView.prefetchEditingTiles();
        mapView.updateStatusViews();
        return false;
    }
}
