package app.ui4;

import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.Objects;

/**
 * Fits the route map to bounds once it has been drawn, if nothing the fit was made for has changed
 * since: fit, selection, hotspot and local-load tokens, mode, owner and sport. With expand the
 * route sheet is lowered so the fitted area shows.
 */
public final class FitTask implements Runnable {
    public final DiscoveryFragment fragment;
    public final long fitToken;
    public final RouteMapView mapView;
    public final long selectionToken;
    public final long hotspotToken;
    public final boolean publicMode;
    public final String ownerId;
    public final String sportType;
    public final boolean expand;
    public final long localLoadToken;
    public final double[] bounds;

    public FitTask(DiscoveryFragment fragment, long fitToken, RouteMapView mapView, long selectionToken,
            long hotspotToken, boolean publicMode, String ownerId, String sportType, boolean expand,
            long localLoadToken, double[] bounds) {
        this.fragment = fragment;
        this.fitToken = fitToken;
        this.mapView = mapView;
        this.selectionToken = selectionToken;
        this.hotspotToken = hotspotToken;
        this.publicMode = publicMode;
        this.ownerId = ownerId;
        this.sportType = sportType;
        this.expand = expand;
        this.localLoadToken = localLoadToken;
        this.bounds = bounds;
    }

    @Override
    public void run() {
        DiscoveryFragment f = fragment;
        if (!f.isActiveSession() || f.mapView != mapView || f.fitToken != fitToken
                || f.selectionToken != selectionToken || f.hotspotToken != hotspotToken
                || f.localLoadToken != localLoadToken || f.publicMode != publicMode
                || !Objects.equals(f.ownerId, ownerId) || !Objects.equals(f.sportType, sportType)) {
            return;
        }
        mapView.fitBounds(bounds);
        if (expand && f.sheetBehavior != null) {
            f.sheetBehavior.setState(4);
        }
    }
}
