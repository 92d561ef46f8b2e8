/*
 * Applies the end of the operation tracked by isExporting to RunDetailActivity, doing nothing once
 * isSessionAlive is false. Success clears the ExperienceRenderer cache, reloads the run and shows
 * one of two toasts chosen by detailed. Failure refreshes the buttons and shows message through
 * LabelFormatter.
 */
package com.example.relay_apk.ui;

import android.widget.Toast;

import app.relay.support.ExperienceRenderer;

public final class RunDetailUpdateTask implements Runnable {

    public final RunDetailActivity activity;
    public final boolean succeeded;
    public final boolean detailed;
    public final String message;

    public RunDetailUpdateTask(RunDetailActivity activity, boolean succeeded, boolean detailed, String message) {
        this.activity = activity;
        this.succeeded = succeeded;
        this.detailed = detailed;
        this.message = message;
    }

    @Override
    public final void run() {
        RunDetailActivity activity = this.activity;
        if (!activity.isSessionAlive()) return;
        activity.isExporting = false;
        // The cache is emptied before loadRun runs.
        if (succeeded) { ExperienceRenderer.clearCache(activity); activity.loadRun();
            Toast.makeText(activity, activity.getString(detailed ? 2131824134 : 2131824010), 0).show();
            return;
        }
        activity.refreshButtons();
        Toast.makeText(activity, activity.getString(2131824028) + LabelFormatter.getErrorMessage(activity, message), 1).show();
    }
}
