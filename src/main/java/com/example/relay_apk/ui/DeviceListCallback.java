/*
 * Receives the device-list response, parses it into a binding list and posts the outcome to
 * AiuiBindingActivity's UI thread. A successful token goes out as a PendingRunnable; onError goes
 * out as a GattTask. Each carries the request id and timestamp.
 */
package com.example.relay_apk.ui;

import aiui.util.BindingSupport;
import app.ble.PendingRunnable;
import app.ble2.GattTask;
import app.session.TokenCallback;
import java.util.Collections;
import java.util.List;

public final class DeviceListCallback implements TokenCallback {
    public final Object activity;
    public final long requestId;
    public final long timestamp;
    public final boolean fromCache;

    public DeviceListCallback(Object activity, long requestId, long timestamp, boolean fromCache) {
        this.activity = activity;
        this.requestId = requestId;
        this.timestamp = timestamp;
        this.fromCache = fromCache;
    }

    @Override
    public void onToken(String token) {
        List list;
        String error;
        try {
            list = BindingSupport.parseBindingList(token);
            error = null;
        } catch (Exception e) {
            list = Collections.emptyList();
            error = "设备列表数据格式异常，请稍后重试";
        }
        PendingRunnable r = new PendingRunnable(this, this.requestId, this.timestamp, error, list, this.fromCache);
        ((AiuiBindingActivity) this.activity).runOnUiThread(r);
    }

    @Override
    public void onError(String error) {
        GattTask r = new GattTask(this, this.requestId, this.timestamp, error, 3);
        ((AiuiBindingActivity) this.activity).runOnUiThread(r);
    }
}
