/*
 * Chooses what RunActivity does after a permission check. If the auth prompt has not been shown,
 * it displays the missing-permission message. Otherwise a connected state refreshes the run, and a
 * disconnected one makes sure the route is loaded.
 */
package com.example.relay_apk.ui;

import com.example.relay_apk.R;

import app.journey.TextJoiner;

public final class RunActivityPermissionRunnable implements Runnable {
    public final boolean authPromptShown;
    public final RunActivity activity;
    public final boolean connected;

    public RunActivityPermissionRunnable(RunActivity runActivity, boolean z, boolean z2) {
        this.activity = runActivity;
        this.authPromptShown = z;
        this.connected = z2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean promptShown = RunActivity.authPromptShown;
        RunActivity runActivity = this.activity;
        if (!this.authPromptShown) {
            TextJoiner.show(runActivity, R.string.run_permission_missing, runActivity, 1);
        } else if (this.connected) {
            runActivity.refreshRunState();
        } else {
            runActivity.ensureRouteLoaded();
        }
    }
}
