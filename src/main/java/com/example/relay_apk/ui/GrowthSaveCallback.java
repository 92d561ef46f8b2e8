/*
 * Handles the server reply to a run's growth request. The body is parsed as JSON and then into a
 * growth result. The activity's local run id and owner namespace then go to
 * RunSyncDispatcher.deleteRun, along with a RunSaveDispatcher carrying this request's code, times,
 * user and parsed growth. Parse failures and errors given to onError are posted to the UI thread
 * as a DeferredUiTask2 of type 6.
 */
package com.example.relay_apk.ui;

import org.json.JSONObject;

import app.ble2.RunGrowthCallback;
import app.session.TokenCallback;

public final class GrowthSaveCallback implements TokenCallback {
    public final SaveRunActivity activity;
    public final Long userId;
    public final String key;
    public final int requestCode;
    public final long startTime;
    public final long duration;

    public GrowthSaveCallback(SaveRunActivity activity, Long userId, String key, int requestCode, long startTime, long duration) {
        this.activity = activity;
        this.userId = userId;
        this.key = key;
        this.requestCode = requestCode;
        this.startTime = startTime;
        this.duration = duration;
    }

    @Override
    public final void onToken(String body) {
        JSONObject response;
        try {
            response = new JSONObject(body);
        } catch (Exception error) {
            // Both parse steps report the same message, so malformed JSON and a body rejected by
            // growth parsing look alike to the UI.
            onError("invalid growth response");
            return;
        }
        RunGrowthCallback growth;
        try {
            growth = RunGrowthCallback.parse(this.userId, this.key, response);
        } catch (Exception error) {
            onError("invalid growth response");
            return;
        }
        RunSyncDispatcher.deleteRun(
            this.activity,
            this.activity.localRunId,
            this.activity.ownerNamespace,
            new RunSaveDispatcher(this, this.requestCode, this.startTime, this.userId, this.duration, growth)
        );
    }

    @Override
    public final void onError(String error) {
        this.activity.runOnUiThread(new DeferredUiTask2(this.requestCode, 6, this, error));
    }
}
