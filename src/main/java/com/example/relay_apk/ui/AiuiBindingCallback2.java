/*
 * Receives the result of a token request and hands it to the binding activity on the UI thread. An
 * error string is passed on unchanged in a BackgroundTask. A token is parsed into binding requests
 * and passed in a BindingStatusTask, together with the session, runner, routes and coach flag
 * captured at construction.
 */
package com.example.relay_apk.ui;

import java.util.Collections;
import java.util.List;

import aiui.util.BindingSupport;
import app.journey.BackgroundTask;
import app.session.TokenCallback;

public final class AiuiBindingCallback2 implements TokenCallback {
    public final AiuiBindingActivity activity;
    public final boolean isCoach;
    public final List routes;
    public final long runnerId;
    public final long sessionId;

    public AiuiBindingCallback2(AiuiBindingActivity aiuiBindingActivity, long j, long j2, List list, boolean z) {
        this.activity = aiuiBindingActivity;
        this.sessionId = j;
        this.runnerId = j2;
        this.routes = list;
        this.isCoach = z;
    }

    @Override // app.session.TokenCallback
    public final void onError(String str) {
        AiuiBindingActivity aiuiBindingActivity = this.activity;
        aiuiBindingActivity.runOnUiThread(new BackgroundTask(this, this.sessionId, this.runnerId, str, this.routes));
    }

    @Override // app.session.TokenCallback
    public final void onToken(String str) {
        List list;
        String str2;
        try {
            // A parse failure is not rethrown. The list becomes empty and a user-facing
            // format-error message is set, while a successful parse leaves the message null.
            list = BindingSupport.parseBindingRequests(str);
            str2 = null;
        } catch (Exception unused) {
            list = Collections.emptyList();
            str2 = "解绑申请状态格式异常，请刷新重试";
        }
        this.activity.runOnUiThread(new BindingStatusTask(this, this.sessionId, this.runnerId, this.routes, list, str2, this.isCoach));
    }
}
