/*
 * Requests authorization for a sports platform in a region chosen from a dialog. Action 0 maps the
 * clicked item position to a region code; any other action uses global.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

public final class SportsPlatformChoiceListener implements DialogInterface.OnClickListener {
    public final int action;
    public final SportsPlatformsActivity activity;
    public final String platform;
    public final String platformLabel;

    public SportsPlatformChoiceListener(SportsPlatformsActivity sportsPlatformsActivity, String str, String str2, int i) {
        this.action = i;
        this.activity = sportsPlatformsActivity;
        this.platform = str;
        this.platformLabel = str2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        String str = this.platformLabel;
        String str2 = this.platform;
        SportsPlatformsActivity sportsPlatformsActivity = this.activity;
        switch (this.action) {
            case 0:
                int i2 = SportsPlatformsActivity.defaultFlag;
                sportsPlatformsActivity.getClass();
                // Position 0 is cn, 1 is eu and 2 is us. A higher position throws
                // ArrayIndexOutOfBoundsException, so the dialog's items must follow this order and
                // number three or fewer.
                sportsPlatformsActivity.requestAuthorization(str2, str, new String[]{"cn", "eu", "us"}[i]);
                return;
            default:
                int i3 = SportsPlatformsActivity.defaultFlag;
                sportsPlatformsActivity.requestAuthorization(str2, str, "global");
                return;
        }
    }
}
