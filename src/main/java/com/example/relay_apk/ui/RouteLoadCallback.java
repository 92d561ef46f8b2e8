/*
 * Callback for a route fix request that applies the result only while it is still current. It
 * carries the values captured when the request started. It compares them with the activity's
 * present state before doing anything beyond a refresh.
 */
package com.example.relay_apk.ui;

import java.util.Objects;

import app.route.FixResult;
import app.route.ResultCallback2;
import app.route.Route;
import app.session.SessionManager;

public final class RouteLoadCallback implements ResultCallback2 {
    public final RouteNavigationActivity activity;
    public final long requestId;
    public final long sequence;
    public final Route mode;
    public final String dateKey;
    public final String routeId;
    public final String sourceKey;
    public final long durationThreshold;
    public final SessionManager target;
    public final String coordinateSystem;

    public RouteLoadCallback(RouteNavigationActivity activity, long requestId, long sequence, Route mode, String dateKey, String routeId, String sourceKey, long durationThreshold, SessionManager target, String coordinateSystem) {
        this.activity = activity;
        this.requestId = requestId;
        this.sequence = sequence;
        this.mode = mode;
        this.dateKey = dateKey;
        this.routeId = routeId;
        this.sourceKey = sourceKey;
        this.durationThreshold = durationThreshold;
        this.target = target;
        this.coordinateSystem = coordinateSystem;
    }

    @Override
    public final void onResult(FixResult fix, String lastStatus) {
        RouteNavigationActivity activity = this.activity;
        long requestId = this.requestId;
        long sequence = this.sequence;
        Route mode = this.mode;
        String dateKey = this.dateKey;
        String routeId = this.routeId;
        String sourceKey = this.sourceKey;
        long durationThreshold = this.durationThreshold;
        SessionManager target = this.target;
        String coordinateSystem = this.coordinateSystem;
        // When requestId no longer equals requestSequence, the result is ignored entirely,
        // including the checkingDistance flag.
        if (requestId == activity.requestSequence) {
            activity.checkingDistance = false;
            // All six checks must hold: the activity is resumed, the version and the loaded route
            // object are unchanged, the command target still matches, and the session's user id
            // and token still equal the captured durationThreshold and coordinateSystem.
            if (activity.resumed
                    && sequence == activity.currentVersion
                    && activity.loadedRoute == mode
                    && activity.isCommandTargetValid(dateKey, routeId, sourceKey)
                    && durationThreshold == target.getUserId()
                    && Objects.equals(coordinateSystem, target.getToken())) {
                activity.refreshUi();
                if (fix.usable) {
                    activity.startNavigationService();
                } else {
                    // A non-empty lastStatus wins; an empty one falls back to the fix's own status
                    // message.
                    activity.statusText.setText(
                            lastStatus.isEmpty() ? fix.getStatusMessage() : lastStatus);
                }
            } else {
                // Stale or mismatched results still refresh the UI but never start the navigation
                // service.
                activity.refreshUi();
            }
        }
    }
}
