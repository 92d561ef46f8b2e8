/*
 * Loads a stored route or reports that it cannot be loaded, by kind. The default kind reads the
 * route through RouteStore on the thread that runs the task and posts the result to the UI thread
 * as an ActionRunnable. Any exception instead posts a kind 0 copy of this task, which sets the
 * status text.
 */
package com.example.relay_apk.ui;

import app.route.Route;
import app.route.RouteStore;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class RouteLoadTask2 implements Runnable {

    public final int kind;
    public final RouteNavigationActivity activity;
    public final String routeName;
    public final String routeFile;
    public final String routeFormat;

    public RouteLoadTask2(RouteNavigationActivity activity, String routeName, String routeFile, String routeFormat, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.routeName = routeName;
        this.routeFile = routeFile;
        this.routeFormat = routeFormat;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RouteNavigationActivity activity = this.activity;
                // The status message appears only while isCommandTargetValid accepts these three
                // values.
                if (activity.isCommandTargetValid(routeName, routeFile, routeFormat)) {
                    activity.statusText.setText(LanguageStrings.translate(LanguageText.current, "\u8def\u7ebf\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165\u8def\u7ebf\u6587\u4ef6"));
                }
                return;
            }
            default: {
                String routeName = this.routeName;
                String routeFile = this.routeFile;
                String routeFormat = this.routeFormat;
                RouteNavigationActivity activity = this.activity;
                try {
                    // Catching Exception covers both read failures and runtime errors, so every
                    // failed load ends in the kind 0 path.
                    Route route = RouteStore.create(activity, routeName, null).readRouteAs(routeFile, routeFormat);
                    activity.runOnUiThread(new ActionRunnable(activity, routeName, routeFormat, routeFile, route));
                } catch (Exception ignored) {
                    activity.runOnUiThread(new RouteLoadTask2(activity, routeName, routeFormat, routeFile, 0));
                }
                return;
            }
        }
    }
}
