/*
 * Handles dialog buttons on the sports-platforms screen by mode. Mode 2 and the default clear the
 * pending file, and mode 3 refreshes the providers. Mode 1 sends a DELETE for
 * /integrations/everme, and mode 0 submits privacy acceptance through StorageLocationUtils. Both
 * network modes first show a status text, then route the reply through a SportsJsonCallback
 * wrapping a SportsPlatformCallback with code 3 or 4.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

import app.di.StorageLocationUtils;
import app.intercom.CallbackDispatcher;
import app.session.CoachApiClient;
import app.session.EverMeState;

public final class SportsPlatformsClickListener2 implements DialogInterface.OnClickListener {
    public final SportsPlatformsActivity activity;
    public final int mode;

    public SportsPlatformsClickListener2(final SportsPlatformsActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final SportsPlatformsActivity activity = this.activity;
        switch (this.mode) {
            case 3: {
                final int defaultFlag = SportsPlatformsActivity.defaultFlag;
                activity.refreshProviders();
                return;
            }
            case 2: {
                final int defaultFlag2 = SportsPlatformsActivity.defaultFlag;
                activity.clearPendingFile();
                return;
            }
            case 1: {
                final int defaultFlag3 = SportsPlatformsActivity.defaultFlag;
                // Nothing is sent while the session is invalid or another EverMe request is marked
                // busy.
                if (!activity.isSessionValid() || activity.everMeBusy) {
                    return;
                }
                activity.setEverMeStatus(activity.localizedString(2131823654, "\u6b63\u5728\u8bf7\u6c42\u65ad\u5f00 EverMe\u2026"), true);
                final CallbackDispatcher everMeSync = activity.everMeSync;
                final SportsPlatformCallback sportsPlatformCallback = new SportsPlatformCallback(activity, 3);
                final SportsJsonCallback sportsJsonCallback = new SportsJsonCallback(activity, sportsPlatformCallback, 1);
                ((CoachApiClient)everMeSync.target).deleteResource("/integrations/everme", everMeSync.timestamp, (String)everMeSync.payload, sportsJsonCallback);
                return;
            }
            case 0: {
                final int defaultFlag4 = SportsPlatformsActivity.defaultFlag;
                if (!activity.isSessionValid() || activity.everMeBusy) {
                    return;
                }
                final EverMeState everMeState = activity.everMeState;
                // Acceptance is sent only when EverMe state exists and reports itself usable. A
                // null state ends the handler without any status change.
                if (everMeState == null || !everMeState.isUsable()) {
                    return;
                }
                activity.setEverMeStatus(activity.localizedString(2131823676, "\u6b63\u5728\u786e\u8ba4\u65b0\u7248\u9690\u79c1\u653f\u7b56\u2026"), true);
                StorageLocationUtils.submitPrivacyAccept(activity, activity.sessionStore, new SportsJsonCallback(activity, new SportsPlatformCallback(activity, 4), 1));
                return;
            }
            default: {
                final int defaultFlag5 = SportsPlatformsActivity.defaultFlag;
                activity.clearPendingFile();
                return;
            }
        }
    }
}
