/*
 * Handles a dialog button before a run starts, using route parameters captured at construction.
 * Mode 0 calls prepareRun and starts the run if it returns true. Any other mode also needs
 * RouteUtils.clearFollowRoute to succeed. It then removes the follow-route extras from the
 * activity's intent, clears followRoute and the map's reference route, and only then starts the
 * run.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

import app.route.RouteUtils;

import com.example.relay_apk.ui.widget.RouteMapView;

public final class RunDialogClickListener3 implements DialogInterface.OnClickListener {
    public final int mode;
    public final RunActivity activity;
    public final long routeId;
    public final String ownerId;
    public final long startTime;
    public final String routeKey;
    public final String followOwner;
    public final String routeName;
    public final long distance;
    public final String routeUrl;

    public RunDialogClickListener3(RunActivity activity, long routeId, String ownerId, String routeName, long startTime, String routeKey, String followOwner, long distance, String routeUrl, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.routeId = routeId;
        this.ownerId = ownerId;
        this.routeName = routeName;
        this.startTime = startTime;
        this.routeKey = routeKey;
        this.followOwner = followOwner;
        this.distance = distance;
        this.routeUrl = routeUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                boolean initialized = RunActivity.initialized;
                if (activity.prepareRun(routeId, ownerId, routeName, startTime, routeKey, followOwner, distance, routeUrl)) {
                    activity.startRun();
                }
                return;
            }
            default: {
                boolean initialized = RunActivity.initialized;
                // && short-circuits, so the follow route is cleared only after prepareRun
                // succeeds. A false from either call leaves the run unstarted and the intent
                // unchanged.
                if (activity.prepareRun(routeId, ownerId, routeName, startTime, routeKey, followOwner, distance, routeUrl)
                        && RouteUtils.clearFollowRoute(activity, ownerId, routeKey, null)) {
                    // start without the followed route
                    activity.getIntent().removeExtra("follow_route_id");
                    // All four follow-route extras are removed, so later reads of this intent find
                    // no followed route.
                    activity.getIntent().removeExtra("follow_route_name");
                    activity.getIntent().removeExtra("local_follow_route_id");
                    activity.getIntent().removeExtra("local_follow_route_owner");
                    activity.followRoute = null;
                    RouteMapView mapView = activity.routeMapView;
                    // routeMapView may be null; the reference route is cleared only when the map
                    // exists.
                    if (mapView != null) {
                        mapView.setReferenceRoute(null);
                    }
                    // Reached only after all follow-route state has been cleared.
                    activity.startRun();
                }
            }
        }
    }
}
