/*
 * Handles settings dialog buttons by kind: 0 sends a GET to the coach API base URL, 1 clears the
 * preview, and any other kind recreates the activity. The clicked button index is not used.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

import app.session.CoachApiClient;
import app.session.IdentityStore;
import app.session.SessionManager;
import app.session.SessionCallback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.connection.RealCall;
import work.scheduler.TimedCallback;

public final class SettingsDialogClickListener
implements DialogInterface.OnClickListener {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsDialogClickListener(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: {
                // The user id and token are read once here and handed to TimedCallback, so the
                // request uses the values read at click time.
                IdentityStore identityStore = CoachApiClient.getInstance(new SessionManager(activity)).identityStore;
                long userId = identityStore.getUserId();
                String userName = identityStore.getToken();
                SessionCallback resultCallback = new SessionCallback(activity, 0);
                // Both getInstance calls build a new SessionManager for this activity.
                CoachApiClient apiClient = CoachApiClient.getInstance(new SessionManager(activity));
                TimedCallback timedCallback = new TimedCallback(activity, resultCallback, userId, identityStore, userName, 6);
                Request.Builder builder = new Request.Builder();
                builder.url(apiClient.baseUrl + "");
                builder.get();
                Request request = builder.build();
                OkHttpClient httpClient = apiClient.getHttpClient();
                // The response goes to SessionCallback kind 5, which wraps the TimedCallback; the
                // TimedCallback in turn carries SessionCallback kind 0.
                new RealCall(httpClient, request, false).enqueue(new SessionCallback(5, timedCallback));
                return;
            }
            case 1:
                activity.clearPreview();
                return;
            default:
                activity.recreate();
                return;
        }
    }
}
