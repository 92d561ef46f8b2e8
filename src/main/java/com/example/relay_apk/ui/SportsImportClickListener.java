/*
 * A dialog button handler for SportsPlatformsActivity whose action depends on mode. Mode 0 reads
 * the URI as a file import, mode 1 opens it, and any other mode sets autoRefresh and then opens
 * it. Each branch does nothing when the session is invalid.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.net.Uri;

public final class SportsImportClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SportsPlatformsActivity activity;
    public final Uri uri;

    public SportsImportClickListener(SportsPlatformsActivity sportsPlatformsActivity, Uri uri, int i) {
        this.mode = i;
        this.activity = sportsPlatformsActivity;
        this.uri = uri;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Uri uri = this.uri;
        SportsPlatformsActivity sportsPlatformsActivity = this.activity;
        switch (this.mode) {
            case 0:
                int i2 = SportsPlatformsActivity.defaultFlag;
                // The import also needs syncing to be false, so no read starts while a sync is in
                // progress.
                if (sportsPlatformsActivity.isSessionValid() && !sportsPlatformsActivity.syncing) {
                    sportsPlatformsActivity.readFileAsync(uri, "garmin", "Garmin 用户文件", true);
                    return;
                }
                return;
            case 1:
                int i3 = SportsPlatformsActivity.defaultFlag;
                if (sportsPlatformsActivity.isSessionValid()) {
                    sportsPlatformsActivity.openUrl(uri);
                    return;
                }
                return;
            default:
                int i4 = SportsPlatformsActivity.defaultFlag;
                if (sportsPlatformsActivity.isSessionValid()) {
                    // Unlike mode 1, this mode sets autoRefresh to true before openUrl is called.
                    sportsPlatformsActivity.autoRefresh = true;
                    sportsPlatformsActivity.openUrl(uri);
                    return;
                }
                return;
        }
    }
}
