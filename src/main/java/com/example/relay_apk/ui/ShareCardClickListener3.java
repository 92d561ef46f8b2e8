/*
 * Handles a share-card dialog button. Mode 0 hands a ShareCardRunnable with code 5 to
 * runWhenSessionReady. Any other mode asks the share view model for a DELETE share. Neither acts
 * once the activity is no longer active.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

public final class ShareCardClickListener3 implements DialogInterface.OnClickListener {
    public final ShareCardActivity activity;
    public final int mode;

    public ShareCardClickListener3(final ShareCardActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final ShareCardActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                if (activity.isActive()) {
                    activity.runWhenSessionReady(new ShareCardRunnable(activity, 5));
                }
                return;
            }
            default: {
                if (activity.isActive()) {
                    activity.shareViewModel.requestShare("DELETE");
                }
                return;
            }
        }
    }
}
