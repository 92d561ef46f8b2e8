/*
 * Action 0 refreshes the UI only while the activity is neither finishing nor destroyed and
 * isOwnerCurrent returns false. Any other action finishes the activity.
 */
package com.example.relay_apk.ui;

public final class RouteFinishTask implements Runnable {
    public final int action;
    public final RouteNavigationActivity activity;

    public RouteFinishTask(RouteNavigationActivity routeNavigationActivity, int i) {
        this.action = i;
        this.activity = routeNavigationActivity;
    }

    @Override
    public final void run() {
        RouteNavigationActivity routeNavigationActivity = this.activity;
        switch (this.action) {
            case 0:
                if (!routeNavigationActivity.isFinishing() && !routeNavigationActivity.isDestroyed() && !routeNavigationActivity.isOwnerCurrent()) {
                    routeNavigationActivity.refreshUi();
                    return;
                }
                return;
            default:
                routeNavigationActivity.finish();
                return;
        }
    }
}
