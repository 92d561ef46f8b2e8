/*
 * Receives the result of a JSON request made from the binding activity and hands it to that
 * activity's UI thread, together with the two ids and the kind fixed at construction. For kind 0,
 * both success and error post a GattTask, with the error message or the response body and codes 1
 * or 2. For any other kind, an error posts a GattTask with code 5, and success posts an
 * AiuiBindingFinishRunnable that carries only the ids.
 */
package com.example.relay_apk.ui;

import app.ble2.GattTask;
import app.session.JsonCallback2;

import org.json.JSONObject;

public final class AiuiBindingCallback implements JsonCallback2 {
    public final int kind;
    public final AiuiBindingActivity activity;
    public final long primaryId;
    public final long secondaryId;
    @Override
    public final void onError(final String error) {
        switch (kind) {
            case 0: activity.runOnUiThread(new GattTask(this, primaryId, secondaryId, error, 2)); break;
            default: activity.runOnUiThread(new GattTask(this, primaryId, secondaryId, error, 5)); break;
        }
    }

    @Override
    public final void onSuccess(final JSONObject body) {
        switch (kind) {
            case 0: activity.runOnUiThread(new GattTask(this, primaryId, secondaryId, body, 1)); break;
            default: activity.runOnUiThread(new AiuiBindingFinishRunnable(this, primaryId, secondaryId)); break;
        }
    }

    public AiuiBindingCallback(final AiuiBindingActivity activity, final long primaryId, final long secondaryId, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }
}
