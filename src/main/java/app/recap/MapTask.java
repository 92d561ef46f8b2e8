package app.recap;

import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.concurrent.ExecutorService;

/** Runs one of two RouteMapView updates, chosen by kind. */
public final class MapTask implements Runnable {
    public final int kind;
    public final RouteMapView mapView;

    /** Kind 0 updates the map overlays; any other kind reloads the map if needed. */
    public MapTask(RouteMapView mapView, int kind) {
        this.kind = kind;
        this.mapView = mapView;
    }

    @Override public final void run() {
        RouteMapView mapView = this.mapView;
        // Every kind other than 0, negatives included, reloads.
        switch (kind) {
            case 0:
                // Without a map, kind 0 does nothing.
                if (mapView.osmMapView != null) mapView.updateStatusViews();
                break;
            default: {
                // Read of the shared executor; the value is not used.
                ExecutorService executor = RouteMapView.backgroundExecutor;
                mapView.refreshMapState();
            }
        }
    }
}
