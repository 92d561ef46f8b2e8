/*
 * Handles the cancelling of a dialog on the sports platforms screen. For every action code,
 * cancelling clears the activity's pending file, so a dismissed dialog leaves no file pending.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

public final class SportsPlatformsCancelListener implements DialogInterface.OnCancelListener {
    public final int action;
    public final SportsPlatformsActivity activity;

    public SportsPlatformsCancelListener(SportsPlatformsActivity sportsPlatformsActivity, int i) {
        this.action = i;
        this.activity = sportsPlatformsActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        int i = this.action;
        SportsPlatformsActivity sportsPlatformsActivity = this.activity;
        // Action 0 and every other code run the same steps.
        switch (i) {
            case 0:
                int mode0 = SportsPlatformsActivity.defaultFlag;
                sportsPlatformsActivity.clearPendingFile();
                return;
            default:
                int modeDefault = SportsPlatformsActivity.defaultFlag;
                sportsPlatformsActivity.clearPendingFile();
                return;
        }
    }
}
