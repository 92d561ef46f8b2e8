/*
 * Applies one route update for RouteLibraryActivity and reports the outcome back. Mode 0 assigns
 * the given name as the route's sport, and any other mode renames the route. Each path checks
 * isScopeValid first and writes through the activity's route store. It then posts a
 * RouteLibraryTask with runOnUiThread, and any exception is passed to postError instead.
 */
package com.example.relay_apk.ui;

import app.route.RouteSummary;

public final class RouteLibraryRunnable implements Runnable {
    public final int mode;
    public final RouteLibraryActivity activity;
    public final RouteSummary route;
    public final String name;

    public RouteLibraryRunnable(RouteLibraryActivity activity, RouteSummary route, String name, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.route = route;
        this.name = name;
    }

    @Override
    public final void run() {
        RouteLibraryActivity activity = this.activity;
        String name = this.name;
        RouteSummary route = this.route;
        switch (this.mode) {
            case 0:
                int i = RouteLibraryActivity.INITIAL_STATE;
                activity.getClass();
                try {
                    // When the scope is no longer valid the update is skipped quietly: no store
                    // write, no UI task and no error.
                    if (activity.isScopeValid()) {
                        activity.routeStore().assignSport(route.id, name);
                        // Task code 5 follows an assignment and code 6 follows a rename. The catch
                        // covers both the store call and the posting.
                        activity.runOnUiThread(new RouteLibraryTask(activity, 5));
                        return;
                    }
                    return;
                } catch (Exception exception) {
                    activity.postError(exception);
                    return;
                }
            default:
                int i2 = RouteLibraryActivity.INITIAL_STATE;
                activity.getClass();
                try {
                    if (activity.isScopeValid()) {
                        activity.routeStore().renameRoute(route.id, name);
                        activity.runOnUiThread(new RouteLibraryTask(activity, 6));
                        return;
                    }
                    return;
                } catch (Exception exception2) {
                    activity.postError(exception2);
                    return;
                }
        }
    }
}
