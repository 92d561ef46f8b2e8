/*
 * Handles dialog clicks for a route in the route library, and each menu step re-checks the
 * screen's scope before acting. The action menu (kind 1) opens a rename dialog, starts export or
 * another screen, or builds a delete confirmation. That confirmation's positive button is a new
 * instance of this class with kind 2, which runs RouteLibraryTask3 on the screen's worker. Kind 0
 * exports straight away with no scope check.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.route.RouteSummary;
import app.ui.dialog.DialogBuilder;

/**
 * Dialog click handler for one route. Kind 0 exports the route, kind 1 handles the route's action
 * menu, and any other kind runs the confirmed deletion.
 */
public final class RouteItemDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final RouteLibraryActivity activity;
    public final RouteSummary route;

    public RouteItemDialogListener(RouteLibraryActivity activity, RouteSummary route, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.route = route;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0: {
                this.activity.exportRoute(this.route);
                return;
            }
            case 1: {
                RouteLibraryActivity activity = this.activity;
                RouteSummary route = this.route;
                // Menu choices act only while isScopeValid holds; a tap after the scope has
                // changed does nothing.
                if (activity.isScopeValid()) {
                    // which is the chosen menu index: 0 rename, 1 export, 2 open in the draw
                    // screen, 3 cloud library. Any other index asks before deleting.
                    if (which == 0) {
                        EditText text = new EditText(activity);
                        text.setSingleLine(true);
                        text.setText(route.name);
                        // Names are limited to 120 characters, and the whole current name is
                        // selected so typing replaces it.
                        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
                        text.selectAll();
                        DialogBuilder builder = new DialogBuilder(activity);
                        String title = LanguageStrings.localize(LanguageText.current, "重命名路线");
                        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.target;
                        params.d = title;
                        params.t = text;
                        builder.setNegativeButton(LanguageStrings.localize(LanguageText.current, "取消"), null);
                        // Save gets a null listener here; its handling is wired by
                        // PositiveButtonBinder kind 1 when the dialog is shown, using the text
                        // field and the route.
                        builder.setPositiveButton(LanguageStrings.localize(LanguageText.current, "保存"), null);
                        androidx.appcompat.app.i dialog = builder.create();
                        dialog.setOnShowListener(new PositiveButtonBinder(activity, dialog, text, route, 1));
                        dialog.show();
                    } else if (which == 1) {
                        activity.exportRoute(route);
                    } else if (which == 2) {
                        // Both screens receive the route's id as an extra: route_id for drawing
                        // and local_route_id for the cloud library.
                        activity.startActivity(activity.intentFor(RouteDrawActivity.class).putExtra("route_id", route.id));
                    } else if (which == 3) {
                        activity.startActivity(activity.intentFor(CloudRouteLibraryActivity.class).putExtra("local_route_id", route.id));
                    } else {
                        DialogBuilder builder = new DialogBuilder(activity);
                        // The title joins the localized prefix, the route name and the closing
                        // bracket, so the name appears inside the brackets.
                        String title = TextJoiner.join(new StringBuilder().append(LanguageStrings.localize(LanguageText.current, "删除「")),
                                route.name, "」？");
                        ((androidx.appcompat.app.e_2) builder.target).d = title;
                        String message = LanguageStrings.localize(LanguageText.current,
                                "只删除本机副本，原路线文件和云端副本保留。");
                        ((androidx.appcompat.app.e_2) builder.target).f = message;
                        builder.setNegativeButton(LanguageStrings.localize(LanguageText.current, "保留"), null);
                        // Only the Delete button gets a listener; the kind-2 instance created here
                        // re-checks scope when pressed.
                        builder.setPositiveButton(LanguageStrings.localize(LanguageText.current, "删除"), new RouteItemDialogListener(activity, route, 2));
                        builder.show();
                    }
                }
                return;
            }
            default: {
                RouteLibraryActivity activity = this.activity;
                // Scope is checked again at confirmation time because the account or screen may
                // have changed while the dialog was open.
                if (activity.isScopeValid()) {
                    RouteLibraryTask3 task = new RouteLibraryTask3(activity, this.route, 3);
                    activity.worker.execute(task);
                }
                return;
            }
        }
    }
}
