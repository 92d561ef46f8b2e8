/*
 * Runs one of several follow-up steps on the route library screen, chosen by the action code given
 * at construction. Ten of the twelve branches first call isScopeValid and return when it fails.
 * They then set the status text, reload the routes or open another screen. The last branch asks
 * for confirmation before deleting the selected local routes, and the deletion itself runs only
 * from that dialog.
 */
package com.example.relay_apk.ui;

import android.content.Intent;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.route.SportType;
import app.ui.dialog.DialogBuilder;

import java.util.ArrayList;

public final class RouteLibraryTask implements Runnable {
    /**
     * Codes 0 to 10 have their own branches, and any other value runs the delete confirmation.
     */
    public final int action;
    public final RouteLibraryActivity activity;

    public RouteLibraryTask(RouteLibraryActivity routeLibraryActivity, int i) {
        this.action = i;
        this.activity = routeLibraryActivity;
    }

    @java.lang.Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                RouteLibraryActivity routeLibraryActivity = this.activity;
                if (!routeLibraryActivity.isScopeValid()) {
                    return;
                }
                routeLibraryActivity.statusView.setText(LanguageStrings.localize(LanguageText.app, "路线文件已导出到所选位置，可在文件管理器分享"));
                return;
            case 1:
                // There is no scope check here. The branch empties the list, disables batch delete
                // and tells the user through the status text to reopen the library.
                RouteLibraryActivity routeLibraryActivity2 = this.activity;
                // When the content layout is null, nothing is cleared and no message is shown.
                if (routeLibraryActivity2.contentLayout != null) {
                    routeLibraryActivity2.contentLayout.removeAllViews();
                    routeLibraryActivity2.batchDeleteButton.setEnabled(false);
                    routeLibraryActivity2.statusView.setText(LanguageStrings.localize(LanguageText.app, "账号或运动已切换，请重新打开路线库"));
                    return;
                }
                return;
            case 2:
                RouteLibraryActivity routeLibraryActivity3 = this.activity;
                if (!routeLibraryActivity3.isScopeValid()) {
                    return;
                }
                // The import and reload-block flags are reset before the reload, so loadRoutes
                // runs with both cleared.
                routeLibraryActivity3.importing = false;
                routeLibraryActivity3.reloadBlocked = false;
                routeLibraryActivity3.loadRoutes();
                return;
            case 3:
                RouteLibraryActivity routeLibraryActivity4 = this.activity;
                if (!routeLibraryActivity4.isScopeValid()) {
                    return;
                }
                // The selection is emptied before reloading, so ids from the old list do not stay
                // selected.
                routeLibraryActivity4.selectedIds.clear();
                routeLibraryActivity4.loadRoutes();
                return;
            case 4:
                // Codes 4, 5 and 6 all perform the same checked reload.
                RouteLibraryActivity routeLibraryActivity5 = this.activity;
                if (!routeLibraryActivity5.isScopeValid()) {
                    return;
                }
                routeLibraryActivity5.loadRoutes();
                return;
            case 5:
                RouteLibraryActivity routeLibraryActivity6 = this.activity;
                if (!routeLibraryActivity6.isScopeValid()) {
                    return;
                }
                routeLibraryActivity6.loadRoutes();
                return;
            case 6:
                RouteLibraryActivity routeLibraryActivity7 = this.activity;
                if (!routeLibraryActivity7.isScopeValid()) {
                    return;
                }
                routeLibraryActivity7.loadRoutes();
                return;
            case 7:
                RouteLibraryActivity routeLibraryActivity8 = this.activity;
                // Import starts without the scope check.
                routeLibraryActivity8.startImport();
                return;
            case 8:
                RouteLibraryActivity routeLibraryActivity9 = this.activity;
                if (!routeLibraryActivity9.isScopeValid()) {
                    return;
                }
                // The drawing and cloud screens get their intent from intentFor, while the offline
                // maps branch builds a plain Intent.
                routeLibraryActivity9.startActivity(routeLibraryActivity9.intentFor(RouteDrawActivity.class));
                return;
            case 9:
                RouteLibraryActivity routeLibraryActivity10 = this.activity;
                if (!routeLibraryActivity10.isScopeValid()) {
                    return;
                }
                routeLibraryActivity10.startActivity(routeLibraryActivity10.intentFor(CloudRouteLibraryActivity.class));
                return;
            case 10:
                RouteLibraryActivity routeLibraryActivity11 = this.activity;
                if (!routeLibraryActivity11.isScopeValid()) {
                    return;
                }
                routeLibraryActivity11.startActivity(new Intent(routeLibraryActivity11, OfflineMapsActivity.class));
                return;
            default:
                RouteLibraryActivity routeLibraryActivity12 = this.activity;
                // Runs only with a valid scope and at least one selected id.
                if (!routeLibraryActivity12.isScopeValid() || routeLibraryActivity12.selectedIds.isEmpty()) {
                    return;
                }
                // The selection is copied, so the list given to the delete listener keeps its
                // contents even if selectedIds changes while the dialog is open.
                ArrayList list = new ArrayList<>(routeLibraryActivity12.selectedIds);
                DialogBuilder dialogBuilder = new DialogBuilder(routeLibraryActivity12);
                // The title is built as the delete word, the count, the unit word and the sport
                // label, followed by the question suffix. For example, three selected routes put 3
                // in the title.
                StringBuilder builder = new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "删除 "))
                        .append(list.size()).append(LanguageStrings.localize(LanguageText.app, " 条")).append(SportType.sportLabel(routeLibraryActivity12.sport));
                String title = TextJoiner.appendLocalized(LanguageText.app, "本机路线？", builder);
                ((androidx.appcompat.app.e_2) dialogBuilder.params).d = title;
                String message = LanguageStrings.localize(LanguageText.app, "只删除本人的当前运动本机副本，公开路线和云端原件保留。");
                ((androidx.appcompat.app.e_2) dialogBuilder.params).f = message;
                dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "保留"), null);
                // Keep has no listener and only closes the dialog. Delete passes the copied ids to
                // RouteLibraryClickListener with action 0.
                dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "删除"), new RouteLibraryClickListener(routeLibraryActivity12, list, 0));
                dialogBuilder.show();
                return;
        }
    }
}
