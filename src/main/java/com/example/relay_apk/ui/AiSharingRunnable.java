/*
 * Runs one of three actions for the AI sharing settings screen, chosen by kind. Kind 0 opens the
 * privacy page in a viewer, kind 1 handles a tap on the sharing switch, and every other kind asks
 * the screen to refresh its status. Kind 1 can hand a kind-2 instance to
 * AiSharingUtils.runIfAlive, which posts it, wrapped with the screen's session, to the UI thread.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.net.Uri;

import app.session.Account;
import app.session.CoachApiClient;
import com.example.relay_apk.R;

import org.json.JSONObject;

public final class AiSharingRunnable implements Runnable {
    public final int kind;
    public final AiSharingSettingsActivity activity;

    public AiSharingRunnable(AiSharingSettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        AiSharingSettingsActivity activity2 = this.activity;
        switch (this.kind) {
            case 0: {
                int state = AiSharingSettingsActivity.DEFAULT_STATE;
                activity2.startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://app.example/legal/privacy")));
                break;
            }
            case 1:
                final AiSharingSettingsActivity aiSharingSettingsActivity = activity2;
                // Kind 1 does nothing while a save is in flight or while consent is not ready.
                // Otherwise a disabled switch refreshes, an enabled switch with no pending consent
                // schedules a refresh, and a pending consent is saved to the server.
                if (!aiSharingSettingsActivity.requestInFlight) {
                    if (!aiSharingSettingsActivity.isConsentReady()) {
                        break;
                    } else if (!aiSharingSettingsActivity.enabled) {
                        aiSharingSettingsActivity.refreshStatus();
                    } else if (!aiSharingSettingsActivity.pendingConsent) {
                        AiSharingUtils.runIfAlive(aiSharingSettingsActivity, aiSharingSettingsActivity.sessionHelper, aiSharingSettingsActivity.session, new AiSharingRunnable(aiSharingSettingsActivity, 2));
                    } else if (aiSharingSettingsActivity.isConsentReady()) {
                        try {
                            // requestInFlight is set before the request so repeated taps stop at the first
                            // check. It is reset on failure so the toggle works again.
                            aiSharingSettingsActivity.requestInFlight = true;
                            aiSharingSettingsActivity.showStatus(aiSharingSettingsActivity.getString(R.string.ai_sharing_saving));
                            CoachApiClient apiClient = CoachApiClient.getInstance(aiSharingSettingsActivity.sessionHelper);
                            // Sends version 0 under accepted_ai_sharing_v;
                            // AiSharingUtils.parseConsentVersion reads the same key back from
                            // server replies and accepts only 0 or 1. JSONObject.put can throw
                            // JSONException, which the catch below also handles.
                            JSONObject body = new JSONObject().put("accepted_ai_sharing_v", 0);
                            Account session = aiSharingSettingsActivity.session;
                            long userId = session.userId;
                            String token = session.token;
                            Integer version = 0;
                            // The request carries the user id and token of the session read above,
                            // so the save targets the account that was current when the switch was
                            // tapped.
                            apiClient.putToSession("/me", body, userId, token, new androidx.appcompat.app.u_2(aiSharingSettingsActivity, 5, version));
                            break;
                        } catch (Exception unused10) {
                            aiSharingSettingsActivity.requestInFlight = false;
                            aiSharingSettingsActivity.showStatus(aiSharingSettingsActivity.getString(R.string.ai_sharing_save_failed));
                            break;
                        }
                    }
                }
                break;
            default: {
                int state = AiSharingSettingsActivity.DEFAULT_STATE;
                activity2.refreshStatus();
                break;
            }
        }
    }
}
