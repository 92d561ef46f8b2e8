/*
 * With kind 0 the overlay draws the route-draw screen's in-progress stroke as a path and turns
 * single taps into draft route points, loop closures or plain coordinates for the map's tap
 * listener. With any other kind it draws a radial glow over each poster cell that has allowed
 * routes, and hands a tap inside such a cell to the discovery fragment's hotspot selection. Both
 * roles read all their state from the owning RouteMapView. Drawing and tapping pair cells the same
 * way: entry i of posterRouteOutlines goes with entry i of currentPosterRoute.waypoints.
 */
package app.recap;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.example.relay_apk.ui.RouteDrawActivity;
import com.example.relay_apk.ui.RoutePaintHolder;
import com.example.relay_apk.ui.widget.RouteMapView;

import app.route.StrokePoint;
import app.route.StrokeRecorder;
import app.route.RoutePoint;
import app.route.RouteUtilsKt;

import app.session.BoundingBox2;
import app.session.RouteDetail;

import app.ui4.DiscoveryFragment;
import app.ui4.PermissionResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

/** Map overlay for the route-drawing preview and taps (kind 0) or for route heat cells and their selection. */
public final class RouteOverlay extends overlay.MapOverlay {
    public final int kind;
    public final RouteMapView mapView;

    /** Binds kind 0 to route drawing and any other kind to the heat cells. */
    public RouteOverlay(RouteMapView mapView, int kind) {
        this.kind = kind;
        this.mapView = mapView;
    }

    /** Draws the drawn-route preview path, or a radial glow over each cell that has allowed routes. */
    @Override
    public final void draw(Canvas canvas, J4.l_2 map) {
        RouteMapView mapView = this.mapView;
        switch (kind) {
            case 0: {
                // The first projected point starts the path with moveTo and later ones join with
                // lineTo; without the flag the path would begin with a line from the canvas
                // origin.
                boolean first = true;
                OverlayLayer overlay = mapView.interactionOverlay;
                if (overlay instanceof RoutePaintHolder) {
                    RoutePaintHolder holder = (RoutePaintHolder) overlay;
                    RouteDrawActivity activity = holder.activity;
                    // While the stroke recorder is inactive, kind 0 draws nothing.
                    if (activity.strokeRecorder.active) {
                        Path path = new Path();
                        StrokeRecorder preview = activity.strokeRecorder;
                        ArrayList previewPoints = preview.points;
                        // Iterating a fresh copy keeps this loop off the recorder's live list, so
                        // points added to it during the pass do not disturb the iteration.
                        for (Object item : Collections.unmodifiableList(new ArrayList<>(previewPoints))) {
                            StrokePoint drawPoint = (StrokePoint) item;
                            Point point = activity.toScreenPoint(drawPoint.latitude, drawPoint.longitude);
                            if (first) {
                                path.moveTo(point.x, point.y);
                                first = false;
                                continue;
                            }
                            path.lineTo(point.x, point.y);
                        }
                        // With no recorded points an empty path is drawn, and a single point only
                        // moves the pen, so nothing is visible until there are two points.
                        canvas.drawPath(path, holder.paint);
                    }
                }
                break;
            }
            default: {
                if (mapView.currentPosterRoute == null) break;
                // One Paint and two Point objects are reused for every cell in the pass; the
                // shader is replaced for each cell.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Point topLeft = new Point();
                Point bottomRight = new Point();
                // One route id snapshot for the whole drawing pass.
                List routeIds = mapView.getPosterRouteIds();
                // The loop is bounded by the outline count and indexes waypoints with the same
                // index, so waypoints must hold at least as many entries as there are outlines.
                for (int index = 0; index < mapView.posterRouteOutlines.size(); index++) {
                    BoundingBox2 cell = (BoundingBox2) mapView.currentPosterRoute.waypoints.get(index);
                    int allowedRoutes = RouteUtilsKt.countAllowedRoutes(
                            cell, routeIds, mapView.currentPosterRouteId);
                    // Cells with no allowed routes get no glow.
                    if (allowedRoutes == 0) continue;
                    // Two opposite outline corners give both the glow center and its radius.
                    List corners = (List) mapView.posterRouteOutlines.get(index);
                    // Entries 0 and 2 are taken as opposite corners, so every outline needs at
                    // least three points.
                    map.getProjection_2().toPixels((IGeoPoint) corners.get(0), topLeft);
                    map.getProjection_2().toPixels((IGeoPoint) corners.get(2), bottomRight);
                    float centerX = (topLeft.x + bottomRight.x) / 2.0f;
                    float centerY = (topLeft.y + bottomRight.y) / 2.0f;
                    float diagonal = (float) Math.hypot(topLeft.x - bottomRight.x, topLeft.y - bottomRight.y);
                    // Example: corners 100 px apart on both axes give a diagonal of about 141.4
                    // and a radius of max(dp(14), 110.3); the 14 dp floor keeps tiny cells visible
                    // when zoomed out.
                    float radius = Math.max(mapView.dp(14.0f), diagonal * 0.78f);
                    // Skip glows that lie completely outside the map.
                    if (centerX + radius < 0.0f || centerY + radius < 0.0f
                            || centerX - radius > ((float) map.getWidth())
                            || centerY - radius > ((float) map.getHeight())) continue;
                    // More allowed routes give a stronger center, capped at alpha 116.
                    int centerAlpha = allowedRoutes <= 0 ? 0 : Math.min(116, 55 + allowedRoutes * 13);
                    // Example: 1 allowed route gives alpha 68 and 4 give 107; 5 give 120, which
                    // the cap lowers to 116.
                    int centerColor = Color.argb(centerAlpha, 255, 113, 42);
                    // Smooth falloff evaluated halfway out from the center.
                    float falloff = 0.0f;
                    float halfRadius = radius / 2.0f;
                    // For any positive radius the ratio is always 0.5, so the falloff is (1 -
                    // 0.25)^2 = 0.5625; a centre alpha of 68 then gives a mid-stop alpha of 38. A
                    // radius of zero or less leaves the falloff at 0.
                    if (!(radius <= 0.0f) && !(halfRadius >= radius)) {
                        float ratio = Math.max(0.0f, halfRadius) / radius;
                        float inverse = 1.0f - ratio * ratio;
                        falloff = inverse * inverse;
                    }
                    int outerColor = Color.argb(Math.round(centerAlpha * falloff), 255, 151, 53);
                    Shader.TileMode clamp = Shader.TileMode.CLAMP;
                    // The three stops put the centre color at the middle, the faded color halfway
                    // out and full transparency at the rim, and CLAMP keeps everything beyond the
                    // radius transparent.
                    paint.setShader(new RadialGradient(centerX, centerY, radius,
                            new int[]{centerColor, outerColor,
                                    Color.argb(0, 255, 151, 53)},
                            new float[]{0.0f, 0.5f, 1.0f}, clamp));
                    canvas.drawCircle(centerX, centerY, radius, paint);
                }
            }
        }
    }

    /** Handles a tap: adds or closes drawn route points, reports map coordinates, or selects a heat cell. */
    @Override
    public final boolean onSingleTap(MotionEvent event, RouteMapView2 map) {
        RouteMapView mapView = this.mapView;
        switch (kind) {
            case 0: {
                OverlayLayer overlay = mapView.interactionOverlay;
                // When the interaction overlay is not a RoutePaintHolder, the tap goes straight to
                // the generic map tap listener below.
                if (overlay instanceof RoutePaintHolder) {
                    float tapX = event.getX();
                    float tapY = event.getY();
                    RoutePaintHolder holder = (RoutePaintHolder) overlay;
                    RouteDrawActivity activity = holder.activity;
                    // When editing is not allowed, the map has no content or another draw tool is
                    // active, the tap also falls through to the generic listener.
                    if (activity.canEdit() && activity.mapView.hasContent) {
                        // In point mode a tap on the segment start closes the loop; any other tap adds a point.
                        if ("point".equals(activity.getDrawTool())) {
                            try {
                                RoutePoint start = activity.getDraft().currentPoint();
                                // Without a current point, the tap always adds a new point.
                                if (start != null && activity.isNearPoint(tapX, tapY, start.latitude, start.longitude)) {
                                    // The boolean from trimTail picks which of the two status
                                    // messages is shown, and the tap counts as handled either way.
                                    boolean closed = activity.getDraft().trimTail();
                                    activity.setStatus(closed
                                            ? "\u5df2\u7cbe\u786e\u95ed\u73af\uff0c\u7ec8\u70b9\u4e0e\u672c\u6bb5\u8d77\u70b9\u5750\u6807\u76f8\u540c"
                                            : "\u81f3\u5c11\u7ed8\u5236\u4e09\u4e2a\u4e0d\u540c\u70b9\u540e\u53ef\u95ed\u73af\uff1b\u5df2\u95ed\u73af\u7684\u8def\u7ebf\u4e0d\u4f1a\u91cd\u590d\u6dfb\u52a0\u8d77\u70b9");
                                    return true;
                                }
                                // screenToLatLng returns latitude at index 0 and longitude at
                                // index 1, which is the order addPoint takes.
                                double[] tapped = activity.mapView.screenToLatLng(tapX, tapY);
                                activity.getDraft().addPoint(tapped[0], tapped[1]);
                                activity.setStatus("\u5df2\u6dfb\u52a0\u8def\u7ebf\u70b9\uff1b\u70b9\u51fb\u8d77\u70b9\u53ef\u95ed\u73af");
                                return true;
                            } catch (IllegalArgumentException | IllegalStateException e) {
                                // A draft rejection of either exception type is shown as the
                                // status text and the tap is still consumed; any other exception
                                // propagates.
                                activity.setStatus(e.getMessage());
                                return true;
                            }
                        }
                    }
                }
                // Without a tap listener the tap is reported as unhandled, so other handlers may
                // take it.
                if (mapView.mapTapListener == null) return false;
                double[] geo = mapView.screenToLatLng(event.getX(), event.getY());
                mapView.mapTapListener.accept(geo[0], geo[1]);
                return true;
            }
            default:
        RouteDetail route = mapView.currentPosterRoute;
        // Without a poster route or a cell click listener, taps are left unhandled.
        if (route == null || mapView.publicCellClickListener == null) return false;
        // Touch coordinates are truncated to whole pixels before they are converted to a
        // geographic point.
        GeoPoint point = (GeoPoint) map.getProjection_2().fromPixels((int) event.getX(), (int) event.getY(),
                null, false);
        for (int i = 0; i < mapView.posterRouteOutlines.size(); i++) {
            BoundingBox2 posterCell = (BoundingBox2) mapView.currentPosterRoute.waypoints.get(i);
            // A fresh route id snapshot for each cell.
            List routeIds = mapView.getPosterRouteIds();
            int allowedRoutes = RouteUtilsKt.countAllowedRoutes(
                    posterCell, routeIds, mapView.currentPosterRouteId);
            if (allowedRoutes == 0) continue;
            // The box spans all outline points, so a tap inside the box still matches even if the
            // outline itself is not rectangular.
            BoundingBox box = BoundingBox.fromGeoPoints((List) mapView.posterRouteOutlines.get(i));
            // Tests the tapped point against the cell's bounding box.
            if (box.contains(point.getLatitude(), point.getLongitude())) {
                PublicCellClickListener listener = mapView.publicCellClickListener;
                String label = ((BoundingBox2) mapView.currentPosterRoute.waypoints.get(i)).label;
                // The listener is cast to PermissionResultCallback to reach its fragment, so the
                // installed listener must be of that type.
                DiscoveryFragment fragment = ((PermissionResultCallback) (Object) listener).fragment;
                // The hotspot is selected only in public mode with a catalog loaded, but the tap
                // is consumed either way, and the first matching cell ends the search.
                if (fragment.publicMode && fragment.catalog != null) fragment.selectHotspot(label);
                return true;
            }
        }
        // No cell with allowed routes contains the tap.
        return false;
        }
    }
}
