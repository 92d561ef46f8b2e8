/*
 * Receives broadcasts for MainActivity. Kind 0 handles STATUS_UPDATE and DATA_UPDATE actions; any
 * other kind ignores the intent and gives applyDataUpdate a fixed JSON payload. An update is
 * accepted only when relayOwner is the current user, the intent's relay_owner equals it, and
 * relay_watch_session equals the activity's non-null watchSession; this makes the receiver ignore
 * broadcasts for another owner or another watch session. A status update then changes one of three
 * UI areas, chosen by the device extra.
 */
package com.example.relay_apk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.achievements.AppSupport;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.SessionManager;
import compat.ColorResolver;

public final class StatusBroadcastReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public final int kind;

    public StatusBroadcastReceiver(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                String action = intent.getAction();
                if ("com.example.relay_apk.STATUS_UPDATE".equals(action)) {
                    MainActivity mainActivity = this.activity;
                    // A SessionManager is built for each broadcast. relayOwner must be non-null
                    // because equals is called on it.
                    if (AppSupport.isCurrentUser(new SessionManager(mainActivity), mainActivity.relayOwner) && this.activity.relayOwner.equals(intent.getStringExtra("relay_owner"))) {
                        String watchSession = this.activity.watchSession;
                        // While watchSession is null, every broadcast is rejected.
                        if (watchSession != null && watchSession.equals(intent.getStringExtra("relay_watch_session"))) {
                            String device = intent.getStringExtra("com.example.relay_apk.EXTRA_DEVICE");
                            String status = intent.getStringExtra("com.example.relay_apk.EXTRA_STATUS");
                            MainActivity target = this.activity;
                            // Only the "stopped" status of the relay device is handled. Any other
                            // relay status matches neither device check below, so it changes
                            // nothing.
                            if ("relay".equals(device) && "stopped".equals(status)) {
                                target.serviceRunning = false;
                                target.serviceButton.setText("Start Service");
                                target.serviceButton.setBackgroundColor(ColorResolver.resolve(target, android.R.color.holo_blue_dark));
                                target.activityTypeView.setText(LanguageStrings.localize(LanguageText.app, "转发已结束"));
                                return;
                            }
                            // For this device the raw status text goes into titleView, and the
                            // logo shows online only for "connected".
                            boolean equals = "garmin".equals(device);
                            int icon = android.R.drawable.presence_offline;
                            if (equals) {
                                target.titleView.setText(status);
                                if ("connected".equals(status)) {
                                    icon = android.R.drawable.presence_online;
                                }
                                target.logoView.setImageResource(icon);
                                return;
                            }
                            // For this device statusView and iconView are updated, and the icon
                            // stays offline for every status except connected.
                            if ("qualerix".equals(device)) {
                                // Known glasses states get readable text; anything else is shown as received.
                                switch (status) {
                                    case "disconnected":
                                        // While disconnected, the text depends on whether cxrToken
                                        // is set, the same choice StatusUpdateTask makes for kind
                                        // 0.
                                        status = target.cxrToken != null ? "连接中..." : "未授权";
                                        break;
                                    case "connected":
                                        status = "眼镜已连接";
                                        icon = android.R.drawable.presence_online;
                                        break;
                                    case "error":
                                        status = "连接错误";
                                        break;
                                    default:
                                        break;
                                }
                                target.statusView.setText(status);
                                target.iconView.setImageResource(icon);
                            }
                        }
                    }
                } else if ("com.example.relay_apk.DATA_UPDATE".equals(action)) {
                    MainActivity mainActivity = this.activity;
                    if (AppSupport.isCurrentUser(new SessionManager(mainActivity), mainActivity.relayOwner) && this.activity.relayOwner.equals(intent.getStringExtra("relay_owner"))) {
                        String watchSession = this.activity.watchSession;
                        if (watchSession != null && watchSession.equals(intent.getStringExtra("relay_watch_session"))) {
                            // The data extra is passed to applyDataUpdate exactly as received.
                            String data = intent.getStringExtra("com.example.relay_apk.EXTRA_DATA");
                            MainActivity.applyDataUpdate(this.activity, data);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                // This fixed payload is applied on every broadcast to a receiver of nonzero kind.
                MainActivity.applyDataUpdate(this.activity, "{\"activityType\":\"trail_running\",\"time\":\"15:30:00\",\"elapsed\":\"45:23\",\"heartRate\":155,\"zone\":3,\"pace\":\"5:32\",\"gap\":\"5:18\",\"distance\":\"8.25\",\"cadence\":178,\"steps\":7420,\"calories\":520,\"altitude\":385.0,\"ascent\":245.0,\"descent\":120.0,\"grade\":8.5,\"lat\":30.2741,\"lng\":120.1551}");
                return;
        }
    }
}
