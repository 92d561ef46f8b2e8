/*
 * Reads a route for SportPreflightActivity and reports the outcome through runOnUiThread; the
 * constructor used sets the mode, and the two overloads differ only in argument order. Mode 0
 * opens a RouteStore for the activity's owner and reads the route for its sport type, then posts
 * an ActionCallback on success or a mode-1 copy of itself on any exception. Mode 1 marks the route
 * unavailable in the sheet.
 */
package com.example.relay_apk.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.relay_apk.R;

import app.ble.ActionCallback;
import app.route.RouteStore;

public final class PreflightRunnable2 implements Runnable {
    public final SportPreflightActivity activity;
    public final String routeId;
    public final sheet.SheetDialog routeInfo;
    public final TextView label;
    public final long routeTime;
    public final LinearLayout container;
    /**
     * 0 for the read step, 1 for the failure step posted after a read error.
     */
    public final int mode;

    public PreflightRunnable2(SportPreflightActivity activity, String projectId, sheet.SheetDialog path,
                        TextView owner, long error, LinearLayout workingDirectory) {
        this.mode = 0;
        this.activity = activity;
        this.routeId = projectId;
        this.routeInfo = path;
        this.label = owner;
        this.routeTime = error;
        this.container = workingDirectory;
    }

    public PreflightRunnable2(SportPreflightActivity activity, sheet.SheetDialog path, long error,
                        TextView owner, LinearLayout workingDirectory, String projectId) {
        this.mode = 1;
        this.activity = activity;
        this.routeInfo = path;
        this.routeTime = error;
        this.label = owner;
        this.container = workingDirectory;
        this.routeId = projectId;
    }

    @Override public void run() {
        switch (this.mode) {
        case 0:
            String routeId = this.routeId;
            sheet.SheetDialog routeInfo = this.routeInfo;
            TextView label = this.label;
            long routeTime = this.routeTime;
            try {
                RouteStore store = RouteStore.create(this.activity, this.activity.ownerId, null);
                // The returned value is not used; only whether the read throws decides which
                // callback is posted.
                store.readRouteAs(routeId, this.activity.sportType);
                this.activity.runOnUiThread(new ActionCallback(this.activity, routeInfo, label, routeTime, routeId));
            } catch (Exception unreadable) {
                this.activity.runOnUiThread(new PreflightRunnable2(this.activity, routeInfo, routeTime, label, container,
                        routeId));
            }
            break;
        default:
            // Does nothing unless isCurrentDialog accepts this dialog and routeTime pair.
            if (!this.activity.isCurrentDialog(this.routeInfo, this.routeTime)) break;
            this.activity.routePending = false;
            this.label.setText(this.activity.getString(R.string.preflight_route_unavailable));
            String choice = "preflight_route_choice_" + this.routeId;
            // Rebinds the choice with null only when its view, tagged "preflight_route_choice_"
            // plus the route id, is still inside the container.
            if (this.container.findViewWithTag(choice) != null)
                this.activity.bindRouteChoice(this.container, this.label, this.routeId, null);
            break;
        }
    }
}
