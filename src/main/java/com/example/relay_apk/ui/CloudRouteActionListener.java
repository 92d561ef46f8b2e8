/*
 * Dialog button handler that turns a fixed action code into a network task on the cloud route
 * library screen: 0 deletes the route, 1 submits a request to make it public, and any other value
 * stops public sharing. Each case passes the activity a progress label, a CloudRouteTask carrying
 * the route with its own operation code, and a CloudRouteLibraryTask with a follow-up code.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

import app.session.CloudRoute;

public final class CloudRouteActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final CloudRoute route;
    public final CloudRouteLibraryActivity activity;

    public CloudRouteActionListener(CloudRouteLibraryActivity activity, CloudRoute route, int action) {
        this.action = action;
        this.activity = activity;
        this.route = route;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final CloudRoute route = this.route;
        final CloudRouteLibraryActivity activity = this.activity;
        // The clicked button index is ignored; only the action chosen at construction decides
        // which task runs.
        switch (action) {
            case 0:
                activity.runNetworkTask("正在删除云端路线…", new CloudRouteTask(activity, route, 1), new CloudRouteLibraryTask(activity, 6));
                break;
            case 1:
                activity.runNetworkTask("正在提交公开申请…", new CloudRouteTask(activity, route, 2), new CloudRouteLibraryTask(activity, 7));
                break;
            default:
                activity.runNetworkTask("正在停止公开…", new CloudRouteTask(activity, route, 0), new CloudRouteLibraryTask(activity, 5));
                break;
        }
    }
}
