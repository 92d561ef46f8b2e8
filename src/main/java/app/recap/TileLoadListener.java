package app.recap;

import android.os.Handler;

import app.map.TileProvider;

import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;

/** Posts a tile refresh when the map's tile provider asks for one for a new projection. */
public final class TileLoadListener implements BiConsumer {
    public final RouteMapView mapView;

    /** Receives the RouteMapView that owns the refresh task. */
    public TileLoadListener(RouteMapView mapView) {
        this.mapView = mapView;
    }

    /** Queues one tile refresh, replacing any pending one. */
    @Override
    public final void accept(Object rawMap, Object rawProjection) {
        J4.l_2 map = (J4.l_2) rawMap;
        J4.n_2 projection = (J4.n_2) rawProjection;
        // Read of the shared executor; the value is not used.
        ExecutorService executor = RouteMapView.EXECUTOR;
        RouteMapView mapView = this.mapView;
        // Only the active, ready, current map with a nonzero size and the expected provider type
        // may request a refresh. Otherwise nothing is queued.
        if (mapView.isMapActive() && mapView.mapReady && map == mapView.osmMapView && map.getWidth() > 0
                && map.getHeight() > 0 && map.getTileProvider() instanceof TileProvider) {
            K4.l_2 tilesOverlay = ((K4.c_2) map.getOverlayManager()).a;
            // The provider decides from the new projection and the two tile overlay values.
            if (((TileProvider) map.getTileProvider()).shouldRefresh(projection, tilesOverlay.i, tilesOverlay.j)) {
                Handler handler = mapView.handler;
                MapTask refresh = mapView.tileRefreshTask;
                // This runs on every projection lookup. Because the task instance is reused,
                // removing it before posting keeps at most one refresh pending.
                handler.removeCallbacks(refresh);
                handler.post(refresh);
            }
        }
    }
}
