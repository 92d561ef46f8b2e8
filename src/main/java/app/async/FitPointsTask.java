package app.async;

import app.recap.RouteMapView2;

import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.ArrayList;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

/**
 * Frames the route map once it is laid out, if the map and its version are still the ones the fit
 * was made for: kind 26 fits a box (or centres one point) with 50 dp (16 dp in record preview)
 * of padding, kind 3 fits points with the given padding.
 */
public final class FitPointsTask implements Runnable {
    public final RouteMapView owner;
    public final RouteMapView2 map;
    public final long version;
    public final BoundingBox box;
    public final GeoPoint point;
    public final ArrayList points;
    public final int padding;
    public final int kind;

    public FitPointsTask(RouteMapView owner, long version, RouteMapView2 map, BoundingBox box, GeoPoint point, int kind) {
        this.owner = owner;
        this.version = version;
        this.map = map;
        this.box = box;
        this.point = point;
        this.points = null;
        this.padding = owner.dp(owner.recordPreviewMode ? 16.0f : 50.0f);
        this.kind = kind;
    }

    public FitPointsTask(RouteMapView owner, RouteMapView2 map, long version, ArrayList points, int padding, int kind) {
        this.owner = owner;
        this.map = map;
        this.version = version;
        this.box = null;
        this.point = null;
        this.points = points;
        this.padding = padding;
        this.kind = kind;
    }

    @Override
    public void run() {
        RouteMapView owner = this.owner;
        if (version != owner.mapVersion || owner.osmMapView != map) return;
        owner.layoutPending = false;
        BoundingBox target = box;
        GeoPoint center = point;
        if (kind == 3) {
            if (points.size() == 1) center = (GeoPoint) points.get(0);
            else target = BoundingBox.fromGeoPoints(points);
        }
        if (target != null && (target.getLatitudeSpan() > 0 || target.getLongitudeSpanWithDateLine() > 0)) {
            map.zoomToBoundingBox(target, false, padding, owner.getMaxZoom(), null);
        } else if (target != null) {
            map.getController().setCenter(target.getCenterWithDateLine());
        } else if (center != null) {
            map.getController().setCenter(center);
        }
        map.setVisibility(0);
        map.invalidate();
    }
}
