/*
 * Runs one health-authorization action on HuaweiHealthActivity, chosen by mode: reloading status,
 * finishing, starting the auth flow, a path that marks the activity cancelled and calls
 * failUnavailable, a sync request, or revoking. Modes 3 and 4 call startAuthFlow first and go on
 * only when phase is then 1. They create the HealthAuthController once and store it on the
 * activity, so later runs and revoke share it. The activity's canRetry, cancelled, syncing and
 * generation fields are shared state: they decide which actions may start, and they are set here
 * before the helper is called.
 */
package com.example.relay_apk.ui;

import android.content.ActivityNotFoundException;
import com.example.relay_apk.R;
import hms.auth.relay.HealthAuthController;

public final class HuaweiHealthTask implements Runnable {
    public final HuaweiHealthActivity activity;
    public final int mode;
    public HuaweiHealthTask(HuaweiHealthActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                {
                    HuaweiHealthActivity authActivity = activity;
                    authActivity.reloadStatus();
                    break;
                }
            case 1:
                {
                    HuaweiHealthActivity activity = this.activity;
                    // Modes 1 and 2 pass false to canProceed. Modes 3, 4 and the default pass
                    // true.
                    if (!activity.canProceed(false)) {
                        break;
                    }
                    activity.finish();
                    break;
                }
            case 2:
                {
                    HuaweiHealthActivity activity = this.activity;
                    if (!activity.canProceed(false)) {
                        break;
                    }
                    activity.startAuthFlow();
                    break;
                }
            case 3:
                {
                    HuaweiHealthActivity activity = this.activity;
                    // Mode 3 refuses to start while the activity is already marked cancelled or
                    // syncing, so it cannot overlap itself or mode 4.
                    if (!activity.canProceed(true) || activity.cancelled || activity.syncing) {
                        break;
                    }
                    activity.startAuthFlow();
                    // Phase is read after startAuthFlow has run, and only phase 1 goes on to call
                    // the helper.
                    if (activity.phase != 1) {
                        break;
                    }
                    // These flags are set before the helper is called. A false canRetry blocks
                    // mode 4, and a true cancelled blocks modes 3 and 4 until one of the catch
                    // clauses resets it.
                    activity.canRetry = false;
                    activity.cancelled = true;
                    activity.clearMetrics();
                    activity.showState(13, 0);
                        try {
                            if (activity.authHelper == null) {
                                // The helper is built lazily from the activity, a HostCallback and
                                // ActivityCondition mode 0. It is stored on the activity so the
                                // same instance is reused.
                                activity.authHelper = new HealthAuthController(
                                        activity,
                                        new callback.HostCallback(activity),
                                        new ActivityCondition(activity, 0));
                            }
                            activity.authHelper.failUnavailable();
                            // the helper is not expected to return; a normal return ends in the error path too
                            throw null;
                        } catch (ActivityNotFoundException | IllegalStateException e) {
                            // The throw null raises a NullPointerException, which is a
                            // RuntimeException, so it lands in the second clause. Both clauses
                            // clear cancelled so mode 3 can run again, and both show auth_fail.
                            // canRetry stays false.
                            activity.cancelled = false;
                            activity.showError(R.string.auth_fail);
                        } catch (RuntimeException e) {
                            activity.cancelled = false;
                            activity.showError(R.string.auth_fail);
                        }
                    break;
                }
            case 4:
                {
                    HuaweiHealthActivity activity = this.activity;
                    // A sync needs canRetry to have been set somewhere else, and needs no cancel
                    // or sync to be in progress.
                    if (!activity.canProceed(true) || !activity.canRetry || activity.cancelled || activity.syncing) {
                        break;
                    }
                    activity.startAuthFlow();
                    if (activity.phase != 1) {
                        break;
                    }
                    activity.clearMetrics();
                    // syncing is set before the request so that a second tap fails the guard
                    // above. Among the modes here, only the default one clears syncing.
                    activity.syncing = true;
                    activity.showState(7, 0);
                    try {
                        if (activity.authHelper == null) {
                            activity.authHelper = new HealthAuthController(
                                    activity,
                                    new callback.HostCallback(activity),
                                    new ActivityCondition(activity, 0));
                        }
                        HealthAuthController helper = activity.authHelper;
                        // The static check runs before the helper is used. If it throws a
                        // RuntimeException, the catch shows full_authorization. When the helper is
                        // not ready, no request is sent and state 7 stays on screen.
                        HealthAuthController.checkAvailable();
                        if (helper.isReady()) {
                            helper.request(2, 0);
                        }
                    } catch (RuntimeException e) {
                        activity.showError(R.string.full_authorization);
                    }
                    break;
                }
            default:
                {
                    HuaweiHealthActivity activity = this.activity;
                    if (!activity.canProceed(true)) {
                        break;
                    }
                    activity.canRetry = false;
                    activity.syncing = false;
                    // Clears the retry and sync flags and bumps generation before revoking.
                    // State 10 is shown only when there is no helper to revoke.
                    activity.generation++;
                    activity.clearMetrics();
                    activity.showState(14, 0);
                    HealthAuthController helper = activity.authHelper;
                    // With a helper present, the revoke runs and state 14 stays on screen.
                    if (helper != null) {
                        HealthAuthController.checkAvailable();
                        helper.revoke();
                        break;
                    }
                    activity.showState(10, 0);
                    break;
                }
        }
    }
}
