/*
 * Forwards a dialog cancel to RunActivity.sendResumeIfPaused, passing the adaptation request and
 * key that were captured when the listener was built.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

import app.plan.AdaptationRequest;

public final class RunCancelListener implements DialogInterface.OnCancelListener {
    public final RunActivity activity;
    public final AdaptationRequest target;
    public final String key;
    public RunCancelListener(RunActivity activity, AdaptationRequest target, String key) { this.activity = activity; this.target = target; this.key = key; }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.sendResumeIfPaused(this.target, this.key);
    }
}
