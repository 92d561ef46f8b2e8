/*
 * Runnable that acts on an activity by an int code fixed at construction: code 0 finishes the
 * activity, and every other code shows the permission dialog with the "paid_required" key.
 */
package com.example.relay_apk.ui;

import android.app.Activity;

public final class ActivityActionRunnable implements Runnable {

    public final int action;
    public final Activity activity;

    public ActivityActionRunnable(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                activity.finish();
                return;
            // Any nonzero code lands here, so there is no separate case for each value.
            default:
                RunShareHelper.showPermissionDialog(activity, "paid_required");
                return;
        }
    }
}
