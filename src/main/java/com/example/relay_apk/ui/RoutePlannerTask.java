/*
 * Runs one route-planner action on RoutePlannerActivity, chosen by the constructor's code. 0 steps
 * through location permission, location fix and start-point picking. 1 cancels start picking and 2
 * refreshes the hint. Any other code saves the current route to local storage through the
 * activity's worker.
 */
package com.example.relay_apk.ui;

import app.achievements.AppSupport;
import app.ble.ActionCallback;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.route.FetchToken;
import app.route.Route;
import java.io.File;

public final class RoutePlannerTask implements Runnable {
    public final int action;
    public final RoutePlannerActivity activity;

    public RoutePlannerTask(RoutePlannerActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                // Ask for location permission, then enable my-location, then start picking the start point
                if (!this.activity.guidePlan.hasLocationPermission()) {
                    if (this.activity.ready && this.activity.isKeyCurrent()) {
                        // The permission request is launched only when the activity is ready and
                        // its key is current; otherwise the tap does nothing.
                        this.activity.locationPermissionLauncher.a(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
                    }
                } else if (!this.activity.mapView.hasLocationFix) {
                    this.activity.fetchLocation();
                } else if (!this.activity.saving && this.activity.isKeyCurrent()) {
                    this.activity.startActive = true;
                    this.activity.refreshControls();
                    this.activity.refreshHint();
                }
                break;
            }
            case 1: {
                RoutePlannerActivity routePlannerActivity = this.activity;
                if (routePlannerActivity.saving) return;
                if (!routePlannerActivity.isKeyCurrent()) return;
                routePlannerActivity.startActive = false;
                routePlannerActivity.refreshControls();
                routePlannerActivity.refreshHint();
                return;
            }
            case 2: {
                this.activity.refreshHint();
                return;
            }
            default: {
                RoutePlannerActivity routePlannerActivity = this.activity;
                // The save is skipped if the screen is not ready, a save is running, this route is
                // already saved, no route exists, or the key is stale.
                if (!routePlannerActivity.ready) return;
                if (routePlannerActivity.saving) return;
                if (routePlannerActivity.routeSaved) return;
                if (routePlannerActivity.route == null) return;
                if (!routePlannerActivity.isKeyCurrent()) return;
                RoutePlannerActivity routePlannerActivity2 = this.activity;
                Route route = routePlannerActivity2.route;
                String userKey = routePlannerActivity2.userKey;
                FetchToken fetchToken = routePlannerActivity2.fetchToken;
                String currentUserKey = AppSupport.currentUserKey(routePlannerActivity2.session);
                String accountId = this.activity.session.getToken();
                long currentVersion;
                // Under the token's lock, the owner is checked against the current user key and
                // session token and the version is incremented. A mismatch throws
                // IllegalStateException instead of saving. For example, version 4 becomes 5, and
                // the save job carries 5.
                synchronized (fetchToken) {
                    if (!fetchToken.matchesKeys(currentUserKey, accountId)) throw new IllegalStateException("owner_changed");
                    currentVersion = ++fetchToken.version;
                }
                // Routes go under local_routes in getNoBackupFilesDir, which Android excludes from
                // automatic backup.
                File routesDir = new File(this.activity.getNoBackupFilesDir(), "local_routes");
                
                // saving is set before the job is queued, so the other branches that check it back
                // off while the worker runs.
                this.activity.saving = true;
                this.activity.refreshControls();
                this.activity.statusText.setText(LanguageStrings.localize(LanguageText.app, "正在保存完整路线到本地…"));
                
                this.activity.worker.execute(new ActionCallback(this.activity, currentVersion, userKey, routesDir, route, 8));
                break;
            }
        }
    }
}
