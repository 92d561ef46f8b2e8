/*
 * Wraps a context and a proxyRetention flag to serve three callback interfaces. Two of them
 * forward results to a UI-thread task on a specific activity type, and the third writes the flag
 * to shared preferences once the operation succeeds.
 */
package com.example.relay_apk.ui;

import android.content.Context;

import app.achievements.AppSupport;
import com.google.android.gms.tasks.OnSuccessListener;

public final class ProxyRetentionCallback implements ResultCallback3, OnSuccessListener<Object>, RecordingStopCallback {
    public final Context context;
    public final boolean proxyRetention;

    public ProxyRetentionCallback(Context context, boolean proxyRetention) {
        this.context = context;
        this.proxyRetention = proxyRetention;
    }

    @Override
    public void onResult(String err, boolean success) {
        // The context must be a RunDetailActivity here and a RunActivity in onRunUpdate; any other
        // type throws ClassCastException.
        RunDetailActivity activity = (RunDetailActivity) context;
        activity.runOnUiThread(new RunDetailUpdateTask(activity, success, proxyRetention, err));
    }

    @Override
    public void onRunUpdate(long runId, String runSeriesDecoded, boolean permissionChange) {
        RunActivity activity = (RunActivity) context;
        activity.runOnUiThread(new RunActivityPermissionRunnable(activity, permissionChange, proxyRetention));
    }

    @Override
    public void onSuccess(Object o) {
        // apply() queues the write in the background, so a read made right after this call may
        // still see the old value.
        AppSupport.getFirebaseMessagingPrefs(context).edit()
                .putBoolean("proxy_retention", proxyRetention).apply();
    }
}
