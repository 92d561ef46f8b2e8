/*
 * Runnable that hands a stored JSON payload to a JsonResultCallback's onResult when run, so the
 * delivery can be queued anywhere a Runnable is accepted.
 */
package com.example.relay_apk.ui;

import org.json.JSONObject;

public final class JsonDispatchRunnable implements Runnable {
    public final int mode;
    public final JsonResultCallback target;
    public final JSONObject payload;

    public JsonDispatchRunnable(JsonResultCallback target, JSONObject payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The mode is kept, but both branches make the same call, so every mode value behaves the
        // same.
        switch (this.mode) {
            case 0:
                this.target.onResult(this.payload);
                return;
            default:
                this.target.onResult(this.payload);
                return;
        }
    }
}
