package com.example.relay_apk.ui;

import app.session.JsonCallback2;

import org.json.JSONObject;

/** Result of starting a plan from a preset: the UI thread shows it on the intake screen. */
public final class PlanCallback implements JsonCallback2 {
    public final PlanIntakeActivity host;
    public final long token;

    public PlanCallback(PlanIntakeActivity host, long token) {
        this.host = host;
        this.token = token;
    }

    @Override
    public void onSuccess(JSONObject data) {
        host.runOnUiThread(new ActivityAction3(this, 11, data));
    }

    @Override
    public void onError(String reason) {
        host.runOnUiThread(() -> {
            if (host.requestGate.isCurrent(token)) host.showFailure(reason);
        });
    }
}
