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
        org.osmdroid.views.Projection projection = (org.osmdroid.views.Projection) rawProjection;
        // Read of the shared executor; the value is not used.
        ExecutorService executor = RouteMapView.backgroundExecutor;
        RouteMapView mapView = this.mapView;
        // Only the active, ready, current map with a nonzero size and the expected provider type
        // may request a refresh. Otherwise nothing is queued.
        if (!mapView.paused && mapView.hasContent && map == mapView.osmMapView && map.getWidth() > 0
                && map.getHeight() > 0 && map.getTileProvider() instanceof TileProvider) {
            org.osmdroid.views.overlay.TilesOverlay tilesOverlay = map.getOverlayManager().getTilesOverlay();
            // The provider decides from the new projection and the two tile overlay values.
            if (((TileProvider) map.getTileProvider()).shouldRefresh(projection, tilesOverlay.isHorizontalWrapEnabled(), tilesOverlay.isVerticalWrapEnabled())) {
                Handler handler = mapView.mainHandler;
                MapTask refresh = mapView.retryTask;
                // This runs on every projection lookup. Because the task instance is reused,
                // removing it before posting keeps at most one refresh pending.
                handler.removeCallbacks(refresh);
                handler.post(refresh);
            }
        }
    }
}
