/*
 * Reads a locally stored route for RunActivity and reports the result on the UI thread. The
 * default mode reads the route from local_routes under the no-backup files directory and posts a
 * DispatchTask carrying it. If reading throws, it posts mode 0 of this class instead, which writes
 * two fallback strings into the activity's labels. That happens only while the activity is alive,
 * the owner is still the current user, and the intent still follows this same route id and owner.
 */
package com.example.relay_apk.ui;

import java.io.File;
import java.util.Objects;

import app.achievements.AppSupport;
import app.route.Route;
import app.route.RouteStore;

public final class RouteTask implements Runnable {
    public final int mode;
    public final RunActivity activity;
    public final String routeOwner;
    public final String routeId;

    public RouteTask(RunActivity runActivity, String owner, String id, int mode) {
        this.mode = mode;
        this.activity = runActivity;
        this.routeOwner = owner;
        this.routeId = id;
    }

    @Override
    public final void run() {
        String owner;
        switch (this.mode) {
            case 0: {
                RunActivity runActivity = this.activity;
                // A null nextValue means there is nowhere to write, so the fallback is skipped.
                if (runActivity.isFinishing() || runActivity.isDestroyed() || !AppSupport.isCurrentUser(runActivity.planCache, owner = this.routeOwner) || runActivity.nextValue == null) break;
                String followRouteId = runActivity.getIntent().getStringExtra("local_follow_route_id");
                if (!Objects.equals(this.routeId, followRouteId) || !Objects.equals(owner, runActivity.getIntent().getStringExtra("local_follow_route_owner"))) break;
                runActivity.nextValue.setText(runActivity.getString(2131824855));
                runActivity.cadenceUnit.setText(runActivity.getString(2131824856));
                break;
            }
            default: {
                String ownerId = this.routeOwner;
                String id = this.routeId;
                RunActivity runActivity = this.activity;
                try {
                    Route route = new RouteStore(new File(runActivity.getNoBackupFilesDir(), "local_routes"), ownerId, null, null).readRoute(id);
                    runActivity.runOnUiThread(new DispatchTask(runActivity, ownerId, id, route, 4));
                }
                catch (Exception exception) {
                    // Any failure, including a missing file, becomes the fallback task on the UI
                    // thread.
                    runActivity.runOnUiThread(new RouteTask(runActivity, ownerId, id, 0));
                }
            }
        }
    }
}
