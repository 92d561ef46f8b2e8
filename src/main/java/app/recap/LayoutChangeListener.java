package app.recap;

import android.view.View;


import com.example.relay_apk.ui.widget.RouteMapView;

/** Posts an action once the current map has been laid out larger than twice its margin. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final RouteMapView mapView;
    public final long mapId;
    public final RouteMapView2 map;
    public final Runnable postLayoutAction;

    /** Receives the owner, the map version and map it was registered for, and the action to post. */
    public LayoutChangeListener(RouteMapView mapView, long mapId,
            RouteMapView2 map, Runnable postLayoutAction) {
        this.mapView = mapView;
        this.mapId = mapId;
        this.map = map;
        this.postLayoutAction = postLayoutAction;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Ignores layouts from a replaced map, an outdated map version, or before the owner is
        // ready.
        if (mapId != mapView.mapVersion || mapView.osmMapView != map || !mapView.layoutPending) return;
        float requiredMarginDp = mapView.recordPreviewMode ? 16f : 50f;
        // The margin applies to both sides. If dp(50) is 100px, the map must be wider and taller
        // than 200px.
        int requiredMargin = mapView.dp(requiredMarginDp) * 2;
        // Too small a map leaves the listener registered, so it waits for a later layout.
        if (map.getWidth() <= requiredMargin || map.getHeight() <= requiredMargin) return;
        mapView.removeLayoutListener();
        map.post(postLayoutAction);
    }
}
