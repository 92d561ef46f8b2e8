/*
 * Runnable that carries a run import forward on a RunActivity in one of two modes. Mode 1 tries to
 * read a stored route for the import. It then posts either a GpxImportTask, which requests a
 * location fix for that route, or, if reading fails, a mode 0 RunImportTask. Mode 0 checks that
 * the import is still current and either cancels it or shows the import prompt.
 */
package com.example.relay_apk.ui;

import app.route.Route;
import app.route.RouteStore;

public final class RunImportTask implements Runnable {
    public final int mode;
    public final long startTime;
    public final String accountName;
    public final String trackName;
    public final RunActivity activity;
    public final String userId;
    public final String payload;
    public final String storageKey;
    public final long endTime;
    public final long routeId;

    /**
     * Mode 0 constructor. The other constructor is told apart by its String second parameter and
     * sets mode 1.
     */
    public RunImportTask(RunActivity runActivity, long j, String str, String str2, long j2, String str3, String str4, long j3, String str5) {
        this.mode = 0;
        this.activity = runActivity;
        this.routeId = j;
        this.accountName = str;
        this.trackName = str2;
        this.startTime = j2;
        this.userId = str3;
        this.storageKey = str4;
        this.endTime = j3;
        this.payload = str5;
    }

    public RunImportTask(RunActivity runActivity, String str, String str2, String str3, long j, String str4, long j2, long j3, String str5) {
        this.mode = 1;
        this.activity = runActivity;
        this.accountName = str;
        this.trackName = str2;
        this.userId = str3;
        this.routeId = j;
        this.storageKey = str4;
        this.startTime = j2;
        this.endTime = j3;
        this.payload = str5;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                boolean AUTH_PROMPT_SHOWN = RunActivity.authPromptShown;
                RunActivity runActivity = activity;
                long j2 = routeId;
                String str2 = accountName;
                String str3 = trackName;
                long j3 = startTime;
                String str4 = userId;
                String str5 = storageKey;
                long j4 = endTime;
                String str6 = payload;
                // A stale import is cancelled by routeId. Otherwise the prompt is shown with the
                // fixed string resource and the same eight values.
                boolean current = runActivity.isImportCurrent(j2, str2, str3, j3, str4, str5, j4, str6);
                if (!current) {
                    runActivity.cancelImport(j2);
                    return;
                } else {
                    runActivity.showImportPrompt(runActivity.getString(2131825068), j2, str2, str3, j3, str4, str5, j4, str6);
                    return;
                }
            }
            default: {
                String str = accountName;
                String str7 = trackName;
                String str8 = userId;
                long j5 = routeId;
                String str9 = storageKey;
                long j6 = startTime;
                long j7 = endTime;
                String str10 = payload;
                boolean AUTH_PROMPT_SHOWN = RunActivity.authPromptShown;
                RunActivity runActivity = activity;
                try {
                    // The route store is opened for accountName and the route is read with
                    // trackName and userId. Any exception here skips to the fallback below.
                    Route route = RouteStore.create(runActivity, str, null).readRouteAs(str7, str8);
                    // Arguments go in a different order from the fields: storageKey fills
                    // GpxImportTask's title slot, while userId and trackName fill its storageKey
                    // and scope slots.
                    runActivity.runOnUiThread(new GpxImportTask(runActivity, j5, str, str9, j6, str8, str7, j7, str10, route));
                    return;
                } catch (Exception e) {
                    // Stored route unavailable: fall back to the plain import prompt
                }
                // The fallback builds a mode 0 task with the same reordering. Its trackName field
                // holds this task's storageKey, and its storageKey field holds this trackName.
                runActivity.runOnUiThread(new RunImportTask(runActivity, j5, str, str9, j6, str8, str7, j7, str10));
                return;
            }
        }
    }
}
