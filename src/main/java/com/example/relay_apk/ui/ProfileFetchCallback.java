/*
 * Forwards the result of a profile JSON request to OnboardingSetupActivity's UI thread, picking
 * the task by mode. Mode 0 posts a ViewUpdateTask on error and a ResultTask with the response on
 * success. Any other mode posts the same DispatchTask for both outcomes, so neither the response
 * nor the error message is passed on.
 */
package com.example.relay_apk.ui;

import app.ble.ResultTask;
import app.ble.ViewUpdateTask;
import app.session.JsonCallback2;
import org.json.JSONObject;

public final class ProfileFetchCallback implements JsonCallback2 {
    public final int mode;
    public final OnboardingSetupActivity activity;
    public final long requestId;
    public final JSONObject payload;

    public ProfileFetchCallback(OnboardingSetupActivity activity, long requestId, JSONObject payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public final void onError(String message) {
        Object r;
        if (this.mode == 0) {
            r = new ViewUpdateTask(this, this.requestId, 11);
        } else {
            r = new DispatchTask(this, this.requestId, this.payload, 26); 
        }
        this.activity.runOnUiThread((Runnable)r);
    }

    @Override
    public final void onSuccess(JSONObject response) {
        Object r;
        if (this.mode == 0) {
             r = new ResultTask(this, this.requestId, response, this.payload, 19);
        } else {
             r = new DispatchTask(this, this.requestId, this.payload, 26);
        }
        this.activity.runOnUiThread((Runnable)r);
    }
}
