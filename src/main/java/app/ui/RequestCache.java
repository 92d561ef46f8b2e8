package app.ui;

import android.util.Log;

import app.session.JsonCallback2;

import org.json.JSONObject;

/**
 * The answer to a request sent without waiting for it. kind 16: the shoe mileage added on the
 * server after the run's distance was already counted locally; a failure leaves the local total
 * ahead and is only logged.
 */
public final class RequestCache implements JsonCallback2 {
    public final int kind;

    public RequestCache(int kind) {
        this.kind = kind;
    }

    @Override
    public void onSuccess(JSONObject data) {
    }

    @Override
    public void onError(String reason) {
        Log.w("RequestCache", "request " + kind + " failed: " + reason);
    }
}
