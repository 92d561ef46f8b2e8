/*
 * Adapts the three outcomes of a JSON request callback into one deliver call. deliver hands the
 * error text, the response body, the stored ids, the session manager and the token to a ListUiTask
 * posted on the host view model's Handler. A null error marks success.
 */
package com.example.relay_apk.ui;

import android.os.Handler;

import org.json.JSONObject;

import app.session.JsonCallback2;
import app.session.SessionManager;

public final class LoginResponseHandler implements JsonCallback2 {
    public final LoginActivity.SmsCodeViewModel host;
    public final long userId;
    public final long requestId;
    public final SessionManager provider;
    public final String token;

    public LoginResponseHandler(LoginActivity.SmsCodeViewModel host, long serial, long nonce, SessionManager credentials, String token) {
        this.host = host;
        this.userId = serial;
        this.requestId = nonce;
        this.provider = credentials;
        this.token = token;
    }

    /**
     * The task is built on the calling thread and only posted, so ListUiTask runs later on
     * whatever looper backs host.handler.
     */
    public final void deliver(String error, String body) {
        Handler handler = this.host.handler;
        SessionManager provider = this.provider;
        String token = this.token;
        long requestId = this.requestId;
        ListUiTask task = new ListUiTask(this, this.userId, requestId, provider, token, error, body);
        handler.post(task);
    }

    @Override // app.session.JsonCallback2
    public final void onError(String error) {
        deliver(error, null);
    }

    @Override // app.session.JsonCallback2
    public final void onHttpError(int errorCode, String errorMsg, String bodyString) {
        // The error text joins the code and the message, so 401 and "Unauthorized" give "HTTP 401:
        // Unauthorized". The raw body is passed on as well.
        deliver("HTTP " + errorCode + ": " + errorMsg, bodyString);
    }

    @Override // app.session.JsonCallback2
    public final void onSuccess(JSONObject payload) {
        // The payload is dropped: both arguments are null, so the task sees neither an error nor a
        // body.
        deliver(null, null);
    }
}
