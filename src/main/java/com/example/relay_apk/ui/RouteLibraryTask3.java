/*
 * Runs one route-library action selected by action, on behalf of RouteLibraryActivity. Actions 0
 * and 2 open the navigation screen or the draw screen for the route's id. Action 1 shows a dialog:
 * a five-item menu for routes whose source matches the activity's sport, or an export-only notice
 * for other routes. Any other action deletes the local route and then posts a RouteLibraryTask of
 * kind 4 to the UI thread. Each branch checks isScopeValid first. The delete branch is the only
 * one that continues without it.
 */
package com.example.relay_apk.ui;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.route.LocalRouteManager;
import app.route.RouteSummary;
import app.ui.dialog.DialogBuilder;

import java.util.Collections;
import java.util.Objects;

public final class RouteLibraryTask3 implements Runnable {
    public final int action;
    public final RouteLibraryActivity activity;
    public final RouteSummary route;

    public RouteLibraryTask3(final RouteLibraryActivity activity, final RouteSummary route, final int action) {
        this.action = action;
        this.activity = activity;
        this.route = route;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                RouteLibraryActivity a = this.activity;
                if (!a.isScopeValid()) return;
                // The screen receives the route through the "route_id" extra.
                a.startActivity(a.intentFor(RouteNavigationActivity.class).putExtra("route_id", this.route.id));
                return;
            }
            case 1: {
                final RouteLibraryActivity a = this.activity;
                final RouteSummary route = this.route;
                if (!a.isScopeValid()) return;
                // A source equal to the activity's sport marks a route in the local library. Those
                // routes get the full menu, and RouteItemDialogListener kind 1 receives the chosen
                // index.
                if (Objects.equals(route.source, a.sport)) {
                    DialogBuilder builder = new DialogBuilder(a);
                    ((androidx.appcompat.app.e_2) builder.params).d = route.name;
                    builder.setItems(new String[]{LanguageStrings.localize(LanguageText.app, "重命名"), LanguageStrings.localize(LanguageText.app, "导出路线文件"), LanguageStrings.localize(LanguageText.app, "地图编辑并保存副本"), LanguageStrings.localize(LanguageText.app, "上传到我的云端"), LanguageStrings.localize(LanguageText.app, "删除本地路线")}, new RouteItemDialogListener(a, route, 1));
                    builder.show();
                    return;
                }
                // Not part of the local library: only offer export of a previously chosen run reference
                DialogBuilder builder = new DialogBuilder(a);
                ((androidx.appcompat.app.e_2) builder.params).d = LanguageStrings.localize(LanguageText.app, "历史跑步参考");
                ((androidx.appcompat.app.e_2) builder.params).f = LanguageStrings.localize(LanguageText.app, "保留之前已选的跑步参考路线；它没有被重分类或核实为越野。原路线请在跑步页管理。");
                // Export is the only action here, handled by listener kind 0. The positive button
                // has no listener and only closes the dialog.
                builder.setNeutralButton(LanguageStrings.localize(LanguageText.app, "导出路线文件"), new RouteItemDialogListener(a, route, 0));
                builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "知道了"), null);
                builder.show();
                return;
            }
            case 2: {
                RouteLibraryActivity a = this.activity;
                if (!a.isScopeValid()) return;
                a.startActivity(a.intentFor(RouteDrawActivity.class).putExtra("route_id", this.route.id));
                return;
            }
            default: {
                final RouteSummary route = this.route;
                final RouteLibraryActivity a = this.activity;
                try {
                    if (a.isScopeValid()) {
                        // The delete runs only while the scope is valid, and takes a one-element
                        // set holding this route's id.
                        LocalRouteManager.deleteRoutes(a.getApplicationContext(), a.owner, a.sport, Collections.singleton(route.id));
                    }
                    // Posted even when the scope check skipped the delete, so the UI follow-up
                    // always runs unless an exception occurs.
                    a.runOnUiThread(new RouteLibraryTask(a, 4));
                } catch (Exception exception) {
                    // Any failure in the delete or the post goes to postError instead of the
                    // follow-up task.
                    a.postError(exception);
                }
                return;
            }
        }
    }
}
