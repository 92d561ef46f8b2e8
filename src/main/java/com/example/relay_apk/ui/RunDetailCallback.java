/*
 * Receives two kinds of result for RunDetailActivity. A string-and-flag result is handed to the UI
 * thread as a BackgroundTask. A numeric status with JSON is mapped through TextJoiner.ordinal to a
 * review view or to a banner. Most banners come with a RunDetailRunnable action whose kind matches
 * the case.
 */
package com.example.relay_apk.ui;

import android.app.Activity;

import app.plan.ResultCallback2;
import app.journey.TextJoiner;

import org.json.JSONObject;

public final class RunDetailCallback implements ResultCallback2, ResultListener {
    public final RunDetailActivity activity;

    public RunDetailCallback(final RunDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(final String s, final boolean b) {
        final Activity activity = this.activity;
        // The flag and the message are passed on as BackgroundTask kind 1 and run on the UI
        // thread.
        activity.runOnUiThread(new BackgroundTask(activity, b, s, 1));
    }

    @Override
    public void onResult(final int n, final JSONObject jsonObject) {
        final RunDetailActivity activity = this.activity;
        // The status is dropped if the screen's session has ended or a cloud delete has been
        // acknowledged or is still running.
        if (activity.isSessionAlive() && !activity.cloudDeleteAcked && !activity.isCloudDeleting) {
            switch (TextJoiner.ordinal(n)) {
                case 0:
                    // Only this case uses the JSON payload.
                    activity.showReview(jsonObject);
                    break;
                case 1:
                    if (activity.isReady) {
                        final Object[] array = new Object[1];
                        final Object[] array2 = new Object[1];
                        // The same sport-type label is formatted into both the title and the
                        // message.
                        array[0] = (array2[0] = RunShareHelper.sportTypeLabel(activity, activity.agentAction));
                        activity.showBanner(activity.getString(2131823907, array2), activity.getString(2131823906, array), new RunDetailRunnable(activity, 2));
                        break;
                    }
                    // When the activity is not ready, this case shows a different banner with
                    // RunDetailRunnable kind 3.
                    activity.showBanner(activity.getString(2131823945), activity.getString(2131824201), new RunDetailRunnable(activity, 3));
                    break;
                case 2:
                    // Cases 2, 6 and 7 show a title only, with no message and no action.
                    activity.showBanner(activity.getString(2131823932), (String)null, (Runnable)null);
                    break;
                case 3:
                    activity.showBanner(activity.getString(2131824267), activity.getString(2131824199), new RunDetailRunnable(activity, 4));
                    break;
                case 4:
                    activity.showBanner(activity.getString(2131824271), activity.getString(2131824295), new RunDetailRunnable(activity, 6));
                    break;
                case 5:
                    activity.showBanner(activity.getString(2131823994), activity.getString(2131824202), new RunDetailRunnable(activity, 7));
                    break;
                case 6:
                    activity.showBanner(activity.getString(2131824274), (String)null, (Runnable)null);
                    break;
                case 7:
                    activity.showBanner(activity.getString(2131824008), (String)null, (Runnable)null);
                    break;
                case 8:
                    activity.showBanner(activity.getString(2131823797), activity.getString(2131823801), new RunDetailRunnable(activity, 5));
                    break;
                // Any index not listed above falls back to this banner and RunDetailRunnable kind
                // 8.
                default:
                    activity.showBanner(activity.getString(2131824263), activity.getString(2131824202), new RunDetailRunnable(activity, 8));
                    break;
            }
        }
    }
}
