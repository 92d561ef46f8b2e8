/*
 * Dispatches the route-drawing screen's actions by action code: exit with confirmation, three
 * drawing modes, undo of the last point, clearing the draft behind a dialog, offering to save, and
 * opening navigation for a saved route. Editing actions first check canEdit. Draft edits lock the
 * RouteDraft so that points and revision change together. Dialog buttons use
 * RouteDrawDialogClickListener, whose codes 0, 1 and 2 keep editing, save and clear.
 */
package com.example.relay_apk.ui;

import android.app.Dialog;
import android.content.Intent;

import java.util.ArrayList;

import app.achievements.AppSupport;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.SessionManager;
import app.ui.dialog.DialogBuilder;
import app.intercom.RouteDraft;

public final class RouteDrawActionRunnable implements Runnable {

    public final int action;
    public final RouteDrawActivity activity;

    public RouteDrawActionRunnable(RouteDrawActivity routeDrawActivity, int i) {
        this.action = i;
        this.activity = routeDrawActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RouteDrawActivity routeDrawActivity = this.activity;
        switch (this.action) {
            case 0:
                routeDrawActivity.exitWithConfirm();
                return;
            case 1:
                routeDrawActivity.setDrawMode("point");
                return;
            case 2:
                routeDrawActivity.setDrawMode("finger");
                return;
            case 3:
                routeDrawActivity.setDrawMode("move");
                return;
            case 4:
                if (routeDrawActivity.canEdit()) {
                    RouteDraft draft = routeDrawActivity.viewModel.route;
                    synchronized (draft) {
                        // Undo on an empty draft leaves the revision unchanged, yet the status
                        // message below is still shown.
                        if (!((ArrayList) draft.points).isEmpty()) {
                            ArrayList points = (ArrayList) draft.points;
                            points.remove(points.size() - 1);
                            // Bumping the revision marks the draft as changed. The save path reads
                            // this revision to key its save ticket.
                            draft.revision++;
                        }
                    }
                    routeDrawActivity.setStatus("已撤销最后一点");
                    return;
                }
                return;
            case 5:
                if (routeDrawActivity.canEdit()) {
                    DialogBuilder dialogBuilder = new DialogBuilder(routeDrawActivity);
                    ((androidx.appcompat.app.e_2) dialogBuilder.target).d = LanguageStrings.localize(LanguageText.app, "清空当前草稿中的全部点？");
                    ((androidx.appcompat.app.e_2) dialogBuilder.target).f = LanguageStrings.localize(LanguageText.app, "原路线文件和已经保存的路线不会删除。");
                    dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "保留"), null);
                    dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "清空"), new RouteDrawDialogClickListener(routeDrawActivity, 2));
                    dialogBuilder.show();
                    return;
                }
                return;
            case 6:
                // Saving is offered only when there are unsaved changes, and only one save dialog
                // is shown at a time; a dialog that is still showing is left alone.
                if (routeDrawActivity.canEdit() && routeDrawActivity.hasUnsavedChanges()) {
                    Dialog dialog = routeDrawActivity.dialog;
                    if (dialog == null || !dialog.isShowing()) {
                        // make sure the draft can be turned into a route before offering to save it
                        try {
                            // The converted route is discarded. The call runs only so that a draft
                            // which cannot become a route shows the exception message as status
                            // instead of a save dialog.
                            routeDrawActivity.viewModel.route.toRoute(AppSupport.currentUserKey(new SessionManager(routeDrawActivity)));
                        } catch (Exception e) {
                            routeDrawActivity.setStatus(e.getMessage());
                            return;
                        }
                        DialogBuilder dialogBuilder2 = new DialogBuilder(routeDrawActivity);
                        ((androidx.appcompat.app.e_2) dialogBuilder2.target).d = LanguageStrings.localize(LanguageText.app, "保存这条路线？");
                        ((androidx.appcompat.app.e_2) dialogBuilder2.target).f = routeDrawActivity.viewModel.ownerName == null ? LanguageStrings.localize(LanguageText.app, "将保存到当前运动的本机路线。编辑原路线时只建立一个副本，原路线保持不变。") : LanguageStrings.localize(LanguageText.app, "将更新刚保存的同一条本机路线，不会重复新增。");
                        dialogBuilder2.setNegativeButton(LanguageStrings.localize(LanguageText.app, "不保存"), new RouteDrawDialogClickListener(routeDrawActivity, 0));
                        dialogBuilder2.setPositiveButton(LanguageStrings.localize(LanguageText.app, "保存"), new RouteDrawDialogClickListener(routeDrawActivity, 1));
                        // Keeping the dialog in the activity lets the isShowing check above see it
                        // on the next press.
                        routeDrawActivity.dialog = dialogBuilder2.buildDialog();
                        routeDrawActivity.dialog.setOnDismissListener(new DismissClearListener(1, routeDrawActivity));
                        routeDrawActivity.dialog.show();
                    }
                    return;
                }
                return;
            default:
                // Navigation opens only with a valid session and a saved route, whose ownerName is
                // passed as the route_id extra.
                if (routeDrawActivity.viewModel.isSessionValid(routeDrawActivity) && routeDrawActivity.viewModel.ownerName != null) {
                    routeDrawActivity.startActivity(new Intent(routeDrawActivity, (Class<?>) RouteNavigationActivity.class).putExtra("route_id", routeDrawActivity.viewModel.ownerName));
                    return;
                }
                return;
        }
    }
}
