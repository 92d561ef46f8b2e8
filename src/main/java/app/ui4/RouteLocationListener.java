/*
 * Applies a one-shot location result to a DiscoveryFragment's map. The result is dropped unless
 * the request token, active session, route and sport all still match the state when the request
 * was made, and the fragment is not in public mode. A null location only shows the error as a hint
 * when no preview is active. Otherwise the result either shows the device's own position or moves
 * the live marker of a running preview.
 */
package app.ui4;

import android.location.Location;
import android.view.View;

import app.route.LocationCallback;
import app.route.SportType;
import app.workout.CoachHelpers;

import java.util.Collections;
import java.util.Objects;

public final class RouteLocationListener implements LocationCallback {
    public final DiscoveryFragment mapFragment;
    public final long mapFragmentTripId;
    public final String routeKey, sport;
    public final boolean resetPreviewOnResult;

    public RouteLocationListener(DiscoveryFragment host, long tripId,
                                 String trackName, String pendingSport,
                                 boolean resetPreviewOnResult) {
        this.mapFragment = host;
        this.mapFragmentTripId = tripId;
        this.routeKey = trackName;
        this.sport = pendingSport;
        this.resetPreviewOnResult = resetPreviewOnResult;
    }

    @Override
    public final void onLocation(Location loc, String error) {
        DiscoveryFragment host = mapFragment;
        // 只处理请求发出后页面、路线与运动类型都未变化时的结果
        if (mapFragmentTripId != host.locationToken || !host.isActiveSession()
                || host.publicMode
                || !Objects.equals(routeKey, host.ownerId)
                || !Objects.equals(sport, host.sportType)
                || !Objects.equals(sport,
                SportType.normalizeSport(CoachHelpers.getCurrentSportMode(host.O())))) return;
        if (loc == null) {
            if (!host.previewActive) host.setMapHint(error);
            return;
        }
        // Clearing previewActive here makes the next branch take the own-location path for this
        // result.
        if (resetPreviewOnResult) {
            host.keepPreview = true;
            host.previewActive = false;
            if (host.mapView != null) host.mapView.setWaypoints(Collections.emptyList());
            host.updateRouteBar();
        }
        if (!host.previewActive) {
            host.mapView.showMyLocation(loc.getLatitude(), loc.getLongitude());
            host.locating = true;
            host.setLocationLabel("本机路线");
        } else {
            host.mapView.setLivePosition(loc.getLatitude(), loc.getLongitude());
        }
        // The hint is hidden for every accepted fix, the live-position path included.
        host.mapHintText.setVisibility(View.GONE);
    }
}
