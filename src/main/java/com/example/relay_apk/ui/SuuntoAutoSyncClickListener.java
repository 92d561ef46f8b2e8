/*
 * Dialog button handler that sends the chosen Suunto auto-sync on or off value to the session API.
 * It does nothing unless the session is valid and no sync is already running. It sets a running
 * status before posting. The response goes through SportsJsonCallback mode 0, which wraps
 * SportsPlatformCallback mode 7.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

import com.example.relay_apk.R;

import org.json.JSONObject;

public final class SuuntoAutoSyncClickListener implements DialogInterface.OnClickListener {

    public final SportsPlatformsActivity activity;
    public final boolean enabled;

    public SuuntoAutoSyncClickListener(SportsPlatformsActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean enabled = this.enabled;
        int defaultMode = SportsPlatformsActivity.defaultFlag;
        SportsPlatformsActivity self = activity;
        if (self.isSessionValid() && !self.syncing) {
        JSONObject payload = new JSONObject();
        // If building the payload throws, a failure status is shown and no request is sent.
        try {
            payload.put("enabled", enabled);
        } catch (Exception e) {
            self.setStatus(self.getString(R.string.ride_ota_failed), false);
            return;
        }
        // The true flag marks the status as in progress before the request is posted.
        self.setStatus(self.getString(R.string.suunto_auto_sync_running), true);
        SportsPlatformCallback callback = new SportsPlatformCallback(self, 7);
        self.apiClient.postToSession(
                "/integrations/sports/suunto/auto-sync",
                payload,
                self.userId,
                self.sessionKey,
                new SportsJsonCallback(self, callback, 0));
        }
    }
}
