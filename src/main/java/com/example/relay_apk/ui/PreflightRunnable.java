/*
 * Applies a finished route load to the preflight dialog. It does so only when that dialog is still
 * current and no newer route load has begun since, so late results for a closed dialog or an older
 * request are dropped.
 */
package com.example.relay_apk.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.route.RouteSummary;

public final class PreflightRunnable implements Runnable {
    public final SportPreflightActivity activity;
    public final sheet.SheetDialog dialog;
    public final long dialogId;
    public final long loadSeq;
    public final LinearLayout container;
    public final TextView statusView;
    public final RouteSummary route;
    public final RunSummary summary;

    public PreflightRunnable(SportPreflightActivity sportPreflightActivity, sheet.SheetDialog dialog, long j, long j2, LinearLayout linearLayout, TextView textView, RouteSummary routeSummary, RunSummary runSummary) {
        this.activity = sportPreflightActivity;
        this.dialog = dialog;
        this.dialogId = j;
        this.loadSeq = j2;
        this.container = linearLayout;
        this.statusView = textView;
        this.route = routeSummary;
        this.summary = runSummary;
    }

    @Override
    public final void run() {
        String[] strArr = SportPreflightActivity.warmupStepTitles;
        SportPreflightActivity sportPreflightActivity = this.activity;
        // Both checks must pass: with loadSeq 3 and routeLoadSeq already at 4, the route is not
        // bound even though the dialog is still open.
        if (sportPreflightActivity.isCurrentDialog(this.dialog, this.dialogId) && this.loadSeq == sportPreflightActivity.routeLoadSeq) {
            sportPreflightActivity.bindRouteChoice(this.container, this.statusView, this.route.id, this.summary);
        }
    }
}
