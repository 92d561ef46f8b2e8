/*
 * Fits a route map's camera to a set of points once the discovery panel's layout allows it. run
 * drops the work if any captured selection, hotspot, mode, owner, sport or load token differs from
 * the panel's current values. While the bottom sheet is dragging or settling it waits through a
 * sheet callback. Otherwise it measures views in window coordinates to set the map's top and
 * bottom insets before zooming to the points.
 */
package app.ui4;

import android.view.View;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.ArrayList;
import java.util.Objects;

public final class RouteMapLayoutTask implements Runnable {
    public final DiscoveryFragment panel;
    public final long stateId;
    public final RouteMapView mapView;
    public final long sessionId;
    public final long version;
    public final boolean expanded;
    public final String mapKey;
    public final String labelKey;
    public final boolean reverse;
    public final long anchorId;
    public final double[] points;

    public RouteMapLayoutTask(DiscoveryFragment panel, long stateId, RouteMapView mapView,
            long sessionId, long version, boolean expanded, String mapKey, String labelKey,
            boolean reverse, long anchorId, double[] points) {
        this.panel = panel;
        this.stateId = stateId;
        this.mapView = mapView;
        this.sessionId = sessionId;
        this.version = version;
        this.expanded = expanded;
        this.mapKey = mapKey;
        this.labelKey = labelKey;
        this.reverse = reverse;
        this.anchorId = anchorId;
        this.points = points;
    }

    @Override
    public final void run() {
        if (stateId != panel.selectionToken) return;
        // A localLoadToken match is needed only when reverse is set or expanded is false, and a
        // reverse layout is also abandoned once the map has content; any mismatch removes the
        // pending sheet callback.
        if (!panel.isActiveSession()
                || panel.mapView != mapView
                || sessionId != panel.selectionToken
                || version != panel.hotspotToken
                || panel.publicMode != expanded
                || !Objects.equals(mapKey, panel.ownerId)
                || !Objects.equals(labelKey, panel.sportType)
                || ((reverse || !expanded) && anchorId != panel.localLoadToken)
                || (reverse && mapView.hasContent)) {
            panel.detachSheetCallback();
            return;
        }
        int sheetState = panel.sheetBehavior.getState();
        // In sheet states 2 and 1 the layout is retried from a sheet callback instead of now
        if (sheetState == 2 || sheetState == 1) {
            panel.detachSheetCallback();
            RouteSheetCallback callback = new RouteSheetCallback(this, 1, this);
            panel.sheetCallback = callback;
            panel.sheetBehavior.addBottomSheetCallback(callback);
            return;
        }
        panel.detachSheetCallback();
        int[] mapLocation = new int[2];
        int[] anchorLocation = new int[2];
        int[] headerLocation = new int[2];
        mapView.getLocationInWindow(mapLocation);
        // The top anchor is sampleStatusView when present and visible, else cityView; locationText
        // takes over when it is visible and the map reports a Tianditu error.
        View anchor = panel.sampleStatusView != null
                && panel.sampleStatusView.getVisibility() == View.VISIBLE
                ? panel.sampleStatusView : panel.cityView;
        if (panel.locationText != null
                && panel.locationText.getVisibility() == View.VISIBLE
                && panel.mapView.isTiandituError()) {
            anchor = panel.locationText;
        }
        anchor.getLocationInWindow(anchorLocation);
        panel.requireView().findViewById(R.id.discovery_overlay_header)
                .getLocationInWindow(headerLocation);
        int padding = RunShareHelper.dpToPx(panel.requireActivity(), 8);
        // Example: padding 24 px, anchor at y 100 with height 50, map at y 120 gives top 24 + 30 =
        // 54; an anchor ending above the map adds nothing.
        int top = padding + Math.max(0,
                anchorLocation[1] + anchor.getHeight() - mapLocation[1]);
        // The bottom inset covers the part of the map below the header's top: map height 1000 at y
        // 120 with the header at y 900 gives 24 + (1000 - 780) = 244.
        int bottom = padding + Math.max(0, mapView.getHeight()
                - Math.max(0, headerLocation[1] - mapLocation[1]));
        mapView.topInset = Math.max(0, top);
        mapView.bottomInset = Math.max(0, bottom);
        mapView.applyInsets();
        mapView.zoomToBounds(points);
        if (panel.mapHintText != null) panel.mapHintText.setVisibility(View.GONE);
    }
}
