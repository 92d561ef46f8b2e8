/*
 * Map overlay that draws and hit-tests route polylines for RouteMapView in one of two modes. Mode
 * 0 uses the view's local route points and reports a tapped route's id to localRouteClickListener.
 * Any other mode draws the poster routes with the selected one on top. On tap, it switches the
 * discovery fragment into public-route mode and either selects the tapped route or asks the user
 * to choose among overlapping ones. Points are projected through the map's current projection at
 * each draw or tap, so routes follow panning and zooming. Each point is a double array of
 * latitude, longitude and a segment number that decides where lines break.
 */
package app.recap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;


import com.example.relay_apk.ui.widget.RouteMapView;

import app.route.LocalRoute;
import app.route.RouteUtilsKt;
import app.session.TrainingLap;
import aiui.util.BindingSupport;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ui.dialog.DialogBuilder;
import app.ui4.DialogChoiceListener;
import app.ui4.DiscoveryFragment;
import app.ui4.PermissionResultCallback;

import overlay.MapOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.osmdroid.util.GeoPoint;

public final class RouteMapLayer extends MapOverlay {
    public final RouteMapView mapView;
    public final Paint paint = new Paint(1);
    /**
     * 0 selects the local-route behaviour in draw and onSingleTap; any other value selects the
     * poster-route behaviour.
     */
    public final int mode;

    public RouteMapLayer(RouteMapView mapView, int mode) {
        this.mode = mode;
        // Both branches only store mapView; the mode is already recorded above.
        switch (mode) {
            case 1:
                this.mapView = mapView;
                return;
            default:
                this.mapView = mapView;
                return;
        }
    }

    @Override
    public final void draw(Canvas canvas, J4.l_2 mapView) {
        switch (mode) {
            case 0:
                RouteMapView routeMapView = this.mapView;
                Point point = new Point();
                // Each inner list is one route. Its points are projected into the single reused
                // Point, which is read right away before the next projection.
                for (java.util.List list : (java.util.List<java.util.List>) routeMapView.localRoutePoints) {
                    android.graphics.Path path = new android.graphics.Path();
                    for (int i = 0; i < list.size(); i++) {
                        double[] coords = (double[]) list.get(i);
                        // GeoPoint takes latitude first, so coords[0] is latitude and coords[1] is
                        // longitude.
                        mapView.getProjection_2().toPixels(new GeoPoint(coords[0], coords[1]), point);
                        // 相邻点分段号相同时连线，否则另起一段
                        if (i == 0 || ((double[]) list.get(i - 1))[2] != coords[2]) {
                            path.moveTo((float) point.x, (float) point.y);
                        } else {
                            path.lineTo((float) point.x, (float) point.y);
                        }
                    }
                    // Online map mode draws the route with the shared glow helper at 3 dp.
                    // Otherwise two strokes are laid down: a 6 dp outline colour, then the 3 dp
                    // route colour on top, giving the route a border.
                    if (routeMapView.isOnlineMapMode()) {
                        float density = routeMapView.getResources().getDisplayMetrics().density;
                        BindingSupport.drawGlowPath(canvas, path, -12743681, routeMapView.dp(3.0f), density, paint);
                    } else {
                        Paint paint = new Paint(1);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        paint.setColor(-855638017);
                        paint.setStrokeWidth(routeMapView.dp(6.0f));
                        canvas.drawPath(path, paint);
                        paint.setColor(-12743681);
                        paint.setStrokeWidth(routeMapView.dp(3.0f));
                        canvas.drawPath(path, paint);
                    }
                }
                return;
            default:
                // 第一轮画未选中的路线，第二轮画选中的路线，使其位于上层
                for (int pass = 0; pass < 2; pass++) {
                    // posterRoutes and posterRoutePolylines are read by the same index, so the two
                    // lists must stay parallel.
                    for (int index = 0; index < this.mapView.posterRoutes.size(); index++) {
                        // selectedRouteId is compared as a Long. When it is null, no route matches
                        // and every route is drawn in the first pass.
                        boolean selected = Objects.equals(this.mapView.selectedRouteId, Long.valueOf(((TrainingLap) this.mapView.posterRoutes.get(index)).recordId));
                        if (selected == (pass == 1)) {
                            android.graphics.Path path = new android.graphics.Path();
                            Point pixel = new Point();
                            java.util.List polyline = (java.util.List) this.mapView.posterRoutePolylines.get(index);
                            for (int j = 0; j < polyline.size(); j++) {
                                double[] coords = (double[]) polyline.get(j);
                                mapView.getProjection_2().toPixels(new GeoPoint(coords[0], coords[1]), pixel);
                                // The same segment-break rule applies as for local routes: a
                                // change in coords[2] starts a new subpath.
                                if (j == 0 || ((double[]) polyline.get(j - 1))[2] != coords[2]) {
                                    path.moveTo((float) pixel.x, (float) pixel.y);
                                } else {
                                    path.lineTo((float) pixel.x, (float) pixel.y);
                                }
                            }
                            if (this.mapView.isOnlineMapMode()) {
                                RouteMapView routeView = this.mapView;
                                // The selected route is drawn wider: 5 dp instead of 3 dp, and in
                                // offline mode its outline is 8 dp instead of 6 dp.
                                float width = selected ? 5.0f : 3.0f;
                                float density = routeView.getResources().getDisplayMetrics().density;
                                BindingSupport.drawGlowPath(canvas, path, -47803, routeView.dp(width), density, paint);
                            } else {
                                Paint strokePaint = new Paint(1);
                                strokePaint.setStyle(Paint.Style.STROKE);
                                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                                strokePaint.setStrokeJoin(Paint.Join.ROUND);
                                strokePaint.setColor(-855638017);
                                strokePaint.setStrokeWidth(this.mapView.dp(selected ? 8.0f : 6.0f));
                                canvas.drawPath(path, strokePaint);
                                strokePaint.setColor(-47803);
                                strokePaint.setStrokeWidth(this.mapView.dp(selected ? 5.0f : 3.0f));
                                canvas.drawPath(path, strokePaint);
                            }
                        }
                    }
                }
                return;
        }
    }

    @Override
    public final boolean onSingleTap(MotionEvent e, RouteMapView2 mapView) {
        switch (mode) {
            case 0:
                RouteMapView routeMapView = this.mapView;
                // Returning false leaves the tap for other handlers when there is no listener or
                // no local route.
                if (routeMapView.localRouteClickListener == null || routeMapView.localRoutes.isEmpty()) {
                    return false;
                }
                java.util.List list = routeMapView.localRoutePoints;
                java.util.ArrayList screenRoutes = new java.util.ArrayList<>();
                Point point = new Point();
                // Routes are converted to screen pixels, keeping each point's segment number, so
                // the hit test works in the same space as the touch coordinates.
                for (Object entry : list) {
                    java.util.List<double[]> route = (java.util.List<double[]>) entry;
                    java.util.ArrayList<double[]> screenPoints = new java.util.ArrayList<>();
                    for (double[] coords : route) {
                        mapView.getProjection_2().toPixels(new GeoPoint(coords[0], coords[1]), point);
                        screenPoints.add(new double[]{point.x, point.y, coords[2]});
                    }
                    screenRoutes.add(screenPoints);
                }
                // 12 dp is the pixel tolerance passed with the tap position. The returned values
                // are indices into screenRoutes.
                java.util.List<Integer> hits = RouteUtilsKt.filterNearRoutes(screenRoutes, e.getX(), e.getY(), routeMapView.dp(12.0f));
                if (hits.isEmpty()) {
                    return false;
                }
                // Only the first returned index is used, and it indexes localRoutes, so
                // localRoutes and localRoutePoints must be in the same order.
                routeMapView.localRouteClickListener.accept(((LocalRoute) routeMapView.localRoutes.get(hits.get(0))).id);
                return true;
            default:
                RouteMapView routeView = this.mapView;
                if (routeView.publicRouteClickListener == null || routeView.posterRoutes.isEmpty()) {
                    return false;
                }
                // Poster routes are projected the same way, but here every nearby route is kept,
                // not just the first.
                java.util.ArrayList projectedRoutes = new java.util.ArrayList<>();
                Point pixel = new Point();
                for (Object entry : routeView.posterRoutePolylines) {
                    java.util.List<double[]> polyline = (java.util.List<double[]>) entry;
                    java.util.ArrayList<double[]> screenPoints = new java.util.ArrayList<>();
                    for (double[] coords : polyline) {
                        mapView.getProjection_2().toPixels(new GeoPoint(coords[0], coords[1]), pixel);
                        screenPoints.add(new double[]{pixel.x, pixel.y, coords[2]});
                    }
                    projectedRoutes.add(screenPoints);
                }
                java.util.List<Integer> nearIndices = RouteUtilsKt.filterNearRoutes(projectedRoutes, e.getX(), e.getY(), routeView.dp(12.0f));
                if (nearIndices.isEmpty()) {
                    return false;
                }
                // Indices are turned into record ids so they can be matched against the fragment's
                // catalog below.
                java.util.ArrayList routeIds = new java.util.ArrayList();
                for (int index : nearIndices) {
                    routeIds.add(Long.valueOf(((TrainingLap) routeView.posterRoutes.get(index)).recordId));
                }
                List selectedIds = Collections.unmodifiableList(routeIds);
                DiscoveryFragment fragment = ((PermissionResultCallback) (Object) routeView.publicRouteClickListener).fragment;
                // The tap is acted on only while the fragment reports an active session and has a
                // catalog. Past this point the method returns true either way, consuming any tap
                // that was near a route.
                if (fragment.isActiveSession() && fragment.catalog != null && selectedIds != null) {
                    // 尚未处于公开路线模式时先切换过去
                    if (!fragment.publicMode) {
                        // Entering public mode: pending route loading and the preview are dropped,
                        // selectionToken is advanced, and auto-fit is turned off. The route bar,
                        // search hint and public route list are then refreshed.
                        fragment.cancelRouteLoad();
                        fragment.clearPreview();
                        fragment.selectionToken += 1L;
                        fragment.publicMode = true;
                        fragment.mapView.setAutoFit(false);
                        fragment.updateRouteBar();
                        fragment.searchBox.setHint(LanguageStrings.localize(LanguageText.app, "搜索公开路线"));
                        fragment.renderPublicRoutes();
                    }
                    ArrayList<TrainingLap> matched = new ArrayList<>();
                    // Matching runs against catalog.segments, so tapped routes absent from the
                    // catalog are ignored. If none remain, nothing is selected.
                    for (TrainingLap route : fragment.catalog.segments) {
                        if (selectedIds.contains(route.recordId)) {
                            matched.add(route);
                        }
                    }
                    if (matched.size() == 1) {
                        // A single match is selected directly, with no dialog.
                        fragment.selectPublicRoute(matched.get(0).recordId, false);
                    } else if (!matched.isEmpty()) {
                        // 多条路线重合时让用户选择
                        String[] items = new String[matched.size()];
                        for (int k = 0; k < matched.size(); k++) {
                            TrainingLap route = matched.get(k);
                            // Locale.CHINA keeps '.' as the decimal point, so a route of 12.5 km
                            // reads as "label · 12.50 km".
                            items[k] = String.format(Locale.CHINA, "%s · %.2f km", route.label, route.distance);
                        }
                        androidx.appcompat.app.AppCompatDialog dialog = fragment.regionDialog;
                        // A dialog still open from an earlier tap is dismissed, and the new one is
                        // stored in its place, so taps do not stack choosers.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        DialogBuilder builder = new DialogBuilder(fragment.O());
                        String title = LanguageStrings.localize(LanguageText.app, "选择重合路线");
                        ((androidx.appcompat.app.e_2) builder.params).d = title;
                        // Picking an item is handled by DialogChoiceListener with the matched
                        // list. The cancel button is given no listener.
                        builder.setItems(items, new DialogChoiceListener(fragment, matched, 1));
                        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
                        fragment.regionDialog = builder.show();
                    }
                }
                return true;
        }
    }
}
