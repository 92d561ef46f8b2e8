/*
 * Handles clicks in route-library dialogs, with kind picking the behaviour. Kind 0 queues a
 * RouteLibraryTask2 for the whole route list on the activity's worker. Any other kind opens a
 * follow-up dialog that asks which supported sport the tapped route belongs to. Both paths do
 * nothing when isScopeValid returns false.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.e_2;
import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.journey.ValueMapper;
import app.route.RouteSummary;
import app.route.SportType;

import java.util.ArrayList;
import java.util.Collection;

public final class RouteLibraryClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final RouteLibraryActivity activity;
    public final ArrayList routes;

    public RouteLibraryClickListener(RouteLibraryActivity activity, ArrayList routes, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.routes = routes;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                RouteLibraryActivity activity = this.activity;
                if (activity.isScopeValid()) {
                    // The which index is not used here; the task receives the full list.
                    RouteLibraryTask2 task = new RouteLibraryTask2(activity, this.routes, 0);
                    activity.worker.execute(task);
                }
                return;
            default:
                RouteLibraryActivity activity2 = this.activity;
                ArrayList routes = this.routes;
                if (activity2.isScopeValid()) {
                    // which indexes straight into routes, so the list order must match the order
                    // of the items the dialog showed.
                    RouteSummary summary = (RouteSummary) routes.get(which);
                    Collection categories = SportType.supportedSports;
                    // Titles are mapped from supportedSports in its iteration order, and that same
                    // collection is passed to CategorySelectListener.
                    String[] titles = (String[]) categories.stream().map(new ValueMapper(6)).toArray(new StringArrayFactory(1));
                    DialogBuilder dialogBuilder = new DialogBuilder(activity2);
                    StringBuilder builder = new StringBuilder("「").append(summary.name);
                    // The title puts the route name inside corner brackets, followed by a
                    // localized question suffix.
                    String title = TextJoiner.appendLocalized(LanguageText.app, "」属于哪项运动？", builder);
                    ((e_2) dialogBuilder.target).d = title;
                    dialogBuilder.setItems(titles, new CategorySelectListener(activity2, categories, summary, 6));
                    // A null listener means this button only dismisses the dialog and leaves the
                    // route unchanged.
                    dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "暂不分类"), null);
                    dialogBuilder.show();
                }
                return;
        }
    }
}
