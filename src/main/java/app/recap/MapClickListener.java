package app.recap;

import android.view.View;

import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.concurrent.ExecutorService;

/** Dispatches retry and zoom taps on the map. */
public final class MapClickListener implements View.OnClickListener {
    public final int kind;
    public final RouteMapView mapView;

    /** Binds kind 0 to the load retry and any other kind to zooming the map. */
    public MapClickListener(RouteMapView mapView, int kind) {
        this.kind = kind;
        this.mapView = mapView;
    }

    @Override
    public final void onClick(View view) {
        RouteMapView mapView = this.mapView;
        // Kind 0 retries loading, and every other kind, negatives included, takes the default
        // branch.
        switch (kind) {
            case 0: {
                // Read of the shared executor; the value is not used.
                ExecutorService executor = RouteMapView.backgroundExecutor;
                mapView.handleStatusAction();
                break;
            }
            default:
                mapView.osmMapView.getController().setZoom(18.0);
        }
    }
}
