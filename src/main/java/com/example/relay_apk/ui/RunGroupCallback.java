/*
 * Passes network callbacks for the run group screen onto its UI thread, with mode choosing the
 * handler for each outcome. In onToken, mode 0 parses the body as a JSON array and other modes
 * parse it as an object. onError and onSuccess pick a UI task by mode, and results are posted
 * through runOnUiThread rather than touching views on the calling thread.
 */
package com.example.relay_apk.ui;

import app.session.JsonCallback2;
import app.session.TokenCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RunGroupCallback implements TokenCallback, JsonCallback2 {
    public final int mode;
    public final RunGroupActivity activity;
    public RunGroupCallback(RunGroupActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public void onToken(String body) {
        switch (mode) {
            case 0: {
                try {
                    // A body that is not a JSON array is reported as code 23 together with the
                    // exception.
                    JSONArray arr = new JSONArray(body);
                    activity.runOnUiThread(new ActivityAction3(this, 22, arr));
                } catch (Exception e) {
                    activity.runOnUiThread(new ActivityAction3(this, 23, e));
                }
                return;
            }
            default: {
                try {
                    // In other modes, a parse failure posts nothing at all.
                    JSONObject object = new JSONObject(body);
                    activity.runOnUiThread(new ActivityAction3(this, 24, object));
                } catch (Exception e) {
                    // 无法解析的响应直接忽略
                }
                return;
            }
        }
    }
    /**
     * Modes 0 and 3 post the message with codes 21 and 25, mode 1 drops the message, mode 2 gives
     * it to the invite-code task, and any other mode uses code 26.
     */
    @Override public final void onError(String message) {
        switch (mode) {
            case 0: {
                activity.runOnUiThread(new ActivityAction3(this, 21, message));
                return;
            }
            case 1: {
                activity.runOnUiThread(new UiActionRunnable(16, this));
                return;
            }
            case 2: {
                activity.runOnUiThread(new InviteCodeTask(this, message, 0));
                return;
            }
            case 3: {
                activity.runOnUiThread(new ActivityAction3(this, 25, message));
                return;
            }
            default: {
                activity.runOnUiThread(new ActivityAction3(this, 26, message));
                return;
            }
        }
    }
    @Override public void onSuccess(JSONObject response) {
        switch (mode) {
            case 2: {
                // A missing token becomes an empty string for the invite-code task.
                String s = response.optString("token", "");
                activity.runOnUiThread(new InviteCodeTask(this, s, 1));
                return;
            }
            case 3: {
                // A mode 3 success uses no response data and passes the activity itself.
                activity.runOnUiThread(new UiActionRunnable(17, activity));
                return;
            }
            default: {
                activity.runOnUiThread(new ActivityAction3(this, 27, response));
                return;
            }
        }
    }
}
