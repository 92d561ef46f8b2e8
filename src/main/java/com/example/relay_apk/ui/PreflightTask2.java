/*
 * Loads the saved routes for the preflight sheet and reports a load failure. Kind 0 backfills
 * local routes, lists them for the normalized sport, and posts ListUiTask kind 1 with the list, or
 * posts this task as kind 1 on any exception. Kind 1 runs on the UI thread and shows the failure
 * text with a retry button.
 */
package com.example.relay_apk.ui;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ble.ActionCallback;
import app.route.RouteStore;
import app.route.RouteUtils;
import app.route.SportType;

import java.util.ArrayList;

public final class PreflightTask2 implements Runnable {
    public final int kind;
    public final SportPreflightActivity activity;
    public final sheet.SheetDialog task;
    /**
     * The dialog's timestamp and runId, the load sequence number, together identify which load
     * this result belongs to.
     */
    public final long timestamp;
    public final long runId;
    public final TextView messageView;
    public final LinearLayout container;

    public PreflightTask2(SportPreflightActivity sportPreflightActivity, sheet.SheetDialog sheet, long timestamp, long runId, TextView textView, LinearLayout linearLayout, int kind) {
        this.kind = kind;
        activity = sportPreflightActivity;
        task = sheet;
        this.timestamp = timestamp;
        this.runId = runId;
        messageView = textView;
        container = linearLayout;
    }

    @Override
    public final void run() {
        if (!(kind != 0)) {
            sheet.SheetDialog sheet = task;
            long time = timestamp;
            long loadId = runId;
            TextView textView = messageView;
            LinearLayout layout = container;
            SportPreflightActivity preflightActivity = activity;
            try {
                // Routes are backfilled before listing, so the list includes what the backfill
                // adds.
                RouteUtils.backfillLocalRoutes(preflightActivity, preflightActivity.ownerId);
                String sport = SportType.normalizeSport(preflightActivity.sportType);
                // listRoutes is called with false; the raw ArrayList goes unchanged to ListUiTask.
                ArrayList routes = RouteStore.create(preflightActivity, preflightActivity.ownerId, sport).listRoutes(false);
                preflightActivity.runOnUiThread(new ListUiTask(preflightActivity, sheet, time, loadId, textView, routes, layout, 1));
            }
            catch (Exception exception) {
                // Any exception, including one from the backfill, becomes the same failure task
                // with the same dialog, time and sequence.
                preflightActivity.runOnUiThread(new PreflightTask2(preflightActivity, sheet, time, loadId, textView, layout, 1));
            }
            return;
        }
        sheet.SheetDialog sheet = task;
        SportPreflightActivity preflightActivity = activity;
        long time = timestamp;
        // A stale result is dropped: the dialog must still be current for that time, and runId
        // must equal the latest routeLoadSeq.
        if (preflightActivity.isCurrentDialog(sheet, time) && runId == preflightActivity.routeLoadSeq) {
            TextView textView = messageView;
            textView.setText(preflightActivity.getString(2131821040));
            String retryLabel = preflightActivity.getString(2131821041);
            ViewGroup group = container;
            // The retry button is appended to the container and wired to ActionCallback kind 15
            // with the same sheet, views and time.
            group.addView(RunShareHelper.makeButton(preflightActivity, retryLabel, new ActionCallback(preflightActivity, sheet, group, textView, time, 15)));
        }
    }
}
