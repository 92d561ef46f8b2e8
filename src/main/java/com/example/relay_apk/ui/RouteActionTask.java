/*
 * A Runnable that carries a route command's version plus the route id, name and switcher, with
 * action choosing the step. Each step compares version with refreshVersion, so a task from before
 * a newer refresh either does nothing or only reports back. Action 1 deletes the route through
 * LocalRouteManager.deleteRoute and then posts the next step with runOnUiThread. On success that
 * is action 2, which finishes the activity. A stale version or target gets ViewUpdateTask code 16,
 * and a thrown exception gets TaskRunnable code 5. Action 0 reports a finished export.
 */
package com.example.relay_apk.ui;

import app.ble.ViewUpdateTask;
import app.jaldaren.session.TaskRunnable;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.route.LocalRouteManager;

public final class RouteActionTask implements Runnable {
    public final int action;
    public final RouteNavigationActivity activity;
    public final long version;
    public final String routeId;
    public final String routeName;
    public final String switcher;

    public RouteActionTask(RouteNavigationActivity routeNavigationActivity, long version, String routeId, String routeName, String switcher, int i) {
        this.action = i;
        this.activity = routeNavigationActivity;
        this.version = version;
        this.routeId = routeId;
        this.routeName = routeName;
        this.switcher = switcher;
    }

    @Override
    public final void run() {
        RouteNavigationActivity routeNavigationActivity = this.activity;
        long version = this.version;
        String routeId = this.routeId;
        String routeName = this.routeName;
        String switcher = this.switcher;
        Exception exception;
        switch (this.action) {
            case 0:
                // Refreshes only for the current version, and sets the status text only if the
                // target still matches.
                if (version == routeNavigationActivity.refreshVersion) {
                    routeNavigationActivity.refreshIfVersion(version);
                    if (routeNavigationActivity.isCommandTargetValid(routeId, routeName, switcher)) {
                        routeNavigationActivity.statusText.setText(LanguageStrings.localize(LanguageText.app, "路线文件已导出到所选位置"));
                    }
                }
                return;
            case 1:
                try {
                    if (version != routeNavigationActivity.refreshVersion
                            || !routeNavigationActivity.isCommandTargetValid(routeId, routeName, switcher)) {
                        routeNavigationActivity.runOnUiThread(new ViewUpdateTask(routeNavigationActivity, version, 16));
                        return;
                    }
                    // Uses the application context; any exception from the delete is passed on to
                    // TaskRunnable below.
                    LocalRouteManager.deleteRoute(routeNavigationActivity.getApplicationContext(), routeId, switcher);
                    routeNavigationActivity.runOnUiThread(new RouteActionTask(routeNavigationActivity, version, routeId, routeName, switcher, 2));
                    return;
                } catch (Exception e2) {
                    exception = e2;
                    routeNavigationActivity.runOnUiThread(new TaskRunnable(routeNavigationActivity, version, routeId, routeName, switcher, exception, 5));
                    return;
                }
            default:
                if (version == routeNavigationActivity.refreshVersion) {
                    // If the target no longer matches after the delete, the view is refreshed
                    // instead of closed.
                    if (routeNavigationActivity.isCommandTargetValid(routeId, routeName, switcher)) {
                        routeNavigationActivity.finish();
                        return;
                    }
                    routeNavigationActivity.refreshIfVersion(version);
                }
                return;
        }
    }
}
