/*
 * Runs one of two actions on a list of routes, chosen by mode. Mode 0 deletes the routes through
 * LocalRouteManager for the activity's owner and sport. Any other mode shows a dialog listing the
 * routes by name. After a successful delete, RouteLibraryTask mode 3 is posted to the UI thread,
 * and any exception goes to postError.
 */
package com.example.relay_apk.ui;

import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.ValueMapper;
import app.route.LocalRouteManager;
import java.util.ArrayList;

public final class RouteLibraryTask2 implements Runnable {
    public final RouteLibraryActivity activity;
    public final ArrayList routes;
    public final int mode;
    public RouteLibraryTask2(RouteLibraryActivity activity, ArrayList routes, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.routes = routes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        switch (mode) {
            case 0:
                try {
                    // The application context and runOnUiThread let mode 0 run from a background
                    // thread and still hand its follow-up to the UI thread.
                    LocalRouteManager.deleteRoutes(activity.getApplicationContext(), activity.owner, activity.sport, routes);
                    activity.runOnUiThread(new RouteLibraryTask(activity, 3));
                } catch (Exception e) {
                    activity.postError(e);
                }
                return;
            default:
                // The dialog appears only while the activity's scope is still valid. Otherwise the
                // run does nothing.
                if (activity.isScopeValid()) {
                    // Each route is mapped to a name with ValueMapper mode 5, in list order. The
                    // item order therefore matches the list given to the click listener.
                    String[] names = (String[]) routes.stream().map(new ValueMapper(5)).toArray(new StringArrayFactory(0));
                    DialogBuilder builder = new DialogBuilder(activity);
                    String title = LanguageStrings.localize(LanguageText.app, "待分类历史路线");
                    ((androidx.appcompat.app.e_2) builder.params).d = title;
                    builder.setItems(names, new RouteLibraryClickListener(activity, routes, 1));
                    builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "返回"), null);
                    builder.show();
                }
                return;
        }
    }
}
