/*
 * Passes a request result to the threshold activity's UI thread as a TaskRunnable whose code
 * depends on callbackType and outcome. Type 0 posts 12 on error and 13 on success. Type 1 drops
 * errors and posts 14 on success, with planId placed before the body. Every other type posts 16 on
 * error and 15 on success.
 */
package com.example.relay_apk.ui;

import app.session.JsonCallback2;

import org.json.JSONObject;

public final class TrainingThresholdCallback implements JsonCallback2 {
    public final int callbackType;
    public final TrainingThresholdActivity activity;
    public final long planId;

    private final void ignoreError(final String message) {}

    @Override
    public final void onError(final String message) {
        switch (callbackType) {
            case 1: break; // errors of this request type are ignored
            case 0: activity.runOnUiThread(new TaskRunnable(this, message, planId, 12)); break;
            default: activity.runOnUiThread(new TaskRunnable(this, message, planId, 16)); break;
        }
    }

    @Override
    public final void onSuccess(final JSONObject body) {
        switch (callbackType) {
            case 0: activity.runOnUiThread(new TaskRunnable(this, body, planId, 13)); break;
            case 1: activity.runOnUiThread(new TaskRunnable(this, planId, body, 14)); break;
            default: activity.runOnUiThread(new TaskRunnable(this, body, planId, 15)); break;
        }
    }

    public TrainingThresholdCallback(TrainingThresholdActivity activity, long planId, int callbackType) {
        this.callbackType = callbackType;
        this.activity = activity;
        this.planId = planId;
    }
}
