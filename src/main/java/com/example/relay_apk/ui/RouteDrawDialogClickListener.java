/*
 * Handles the route-drawing dialog buttons by action code: 0 keeps editing, 1 saves the draft, 2
 * clears all points, and any other code finishes the activity. Saving locks the view model and
 * rechecks its state. It then converts the draft to a route and claims a save ticket keyed by the
 * draft revision before handing the write to the view model's executor.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import app.achievements.AppSupport;
import app.ble.ActionCallback;
import app.intercom.RouteDraft;
import app.route.Route;
import app.session.SessionManager;

public final class RouteDrawDialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final RouteDrawActivity activity;

    public RouteDrawDialogClickListener(RouteDrawActivity routeDrawActivity, int i) {
        this.action = i;
        this.activity = routeDrawActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                this.activity.setStatus("未保存，继续编辑");
                return;
            case 1:
                RouteDrawActivity routeDrawActivity = this.activity;
                // These conditions are checked again at click time, since they can change while
                // the dialog is open.
                if (routeDrawActivity.hasUnsavedChanges() && routeDrawActivity.canEdit()) {
                    RouteDrawActivity.RouteDrawViewModel routeDrawViewModel = routeDrawActivity.viewModel;
                    Context applicationContext = routeDrawActivity.getApplicationContext();
                    synchronized (routeDrawViewModel) {
                        // Loading, an earlier error, a missing route or an invalid session each
                        // make the click do nothing, with no message.
                        if (!routeDrawViewModel.loading && !routeDrawViewModel.hasError && routeDrawViewModel.route != null && routeDrawViewModel.isSessionValid(applicationContext)) {
                            Route route;
                            try {
                                route = routeDrawViewModel.route.toRoute(AppSupport.currentUserKey(new SessionManager(applicationContext)));
                            } catch (Exception e) {
                                routeDrawViewModel.message = e.getMessage();
                                routeDrawViewModel.notifyUpdate();
                                return;
                            }
                            RouteDraft routeDraft = routeDrawViewModel.route;
                            long j;
                            // The revision is read under the draft lock, the same lock under which
                            // edits change points and revision together.
                            synchronized (routeDraft) {
                                j = routeDraft.revision;
                            }
                            DeviceListCallback b2 = routeDrawViewModel.saveTickets.acquireTicket(j);
                            // A null ticket starts no save. A ticket from cache means this
                            // revision was already saved, so only a message is shown and no second
                            // route is written.
                            if (b2 != null) {
                                if (b2.fromCache) {
                                    routeDrawViewModel.message = "本路线已保存，没有重复新增";
                                    routeDrawViewModel.notifyUpdate();
                                } else {
                                    // loading is set before the task is queued. A second save
                                    // click then fails the loading check above until the flag is
                                    // cleared.
                                    routeDrawViewModel.loading = true;
                                    routeDrawViewModel.message = "正在保存本机路线…";
                                    routeDrawViewModel.notifyUpdate();
                                    routeDrawViewModel.executor.execute(new ActionCallback(routeDrawViewModel, applicationContext, b2, route, j, 7));
                                }
                            }
                        }
                    }
                }
                return;
            case 2:
                RouteDrawActivity routeDrawActivity2 = this.activity;
                if (routeDrawActivity2.canEdit()) {
                    RouteDraft draft = routeDrawActivity2.viewModel.route;
                    synchronized (draft) {
                        // Clearing a draft that is already empty keeps its revision.
                        if (!((ArrayList) draft.points).isEmpty()) {
                            ((ArrayList) draft.points).clear();
                            draft.revision++;
                        }
                    }
                    routeDrawActivity2.setStatus("草稿已清空，可重新点绘");
                    return;
                }
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
