/*
 * Handles a button press in a SportPreflightActivity dialog, choosing the action by mode. Mode 0
 * opens WorkoutPickerActivity only while the host session is valid, and any other mode opens this
 * app's page in the system application settings.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class PreflightDialogClickListener implements android.content.DialogInterface.OnClickListener {

    public final int mode;
    public final SportPreflightActivity activity;

    public PreflightDialogClickListener(SportPreflightActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SportPreflightActivity host = this.activity;
        switch (this.mode) {
            case 0: {
                final String[] WARMUP_SUB_STEPS = SportPreflightActivity.WARMUP_SUB_STEPS;
                // With an invalid session the click does nothing and the dialog's own dismissal is
                // all that happens.
                if (host.isSessionValid()) {
                    host.startActivity(new Intent(host, WorkoutPickerActivity.class));
                }
                break;
            }
            default: {
                final String[] WARMUP_SUB_STEPS = SportPreflightActivity.WARMUP_SUB_STEPS;
                // Builds a package: URI from the host's own package name, so the settings page is
                // always this app's.
                host.startActivity(new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", host.getPackageName(), null)));
            }
        }
    }
}
