package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.relay.dispatch.TaggedTask;
import app.route.RouteSummary;
import app.session.CloudRoute;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Positive or list choice of a route dialog. Kind 0 (cloud route rename, owner the cloud screen):
 * the entered name is sent with TaggedTask 8 and the list is read again. Kind 6 (local route
 * library): the picked sport, by position in the given sports, is assigned to the route.
 */
public final class CategorySelectListener implements DialogInterface.OnClickListener {
    public final Object activity;
    public final Object items;
    public final Object target;
    public final int kind;

    public CategorySelectListener(Object activity, Object items, Object target, int kind) {
        this.activity = activity;
        this.items = items;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            CloudRouteLibraryActivity cloud = (CloudRouteLibraryActivity) activity;
            cloud.runNetworkTask("正在重命名云端路线…",
                    new TaggedTask(cloud, (CloudRoute) items, (EditText) target, 8),
                    new CloudRouteLibraryTask(cloud, 4));
            return;
        }
        RouteLibraryActivity library = (RouteLibraryActivity) activity;
        if (!library.isScopeValid()) return;
        String sport = new ArrayList<String>((Collection<String>) items).get(which);
        library.worker.execute(new RouteLibraryRunnable(library, (RouteSummary) target, sport, 0));
    }
}
