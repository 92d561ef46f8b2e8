/*
 * Runs one of three location-permission steps for the background location screen, picked by kind.
 * Kind 0 works through the steps in order: it asks for foreground location first, then asks for
 * background location on Android 10 only, and otherwise opens the app settings page. Kind 1 goes
 * straight to settings, and any other kind closes the screen.
 */
package com.example.relay_apk.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class LocationPermissionTask implements Runnable {
    public final int kind;
    public final BackgroundLocationActivity activity;

    public LocationPermissionTask(BackgroundLocationActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        BackgroundLocationActivity activity = this.activity;
        switch (kind) {
            case 0:
                if (ContextCompat.checkSelfPermission(
                                activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Fine and coarse location are requested together under request code 4207, the
                    // same code the background request uses, so the activity's result callback
                    // sees both under one code.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION}, 4207);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !BackgroundLocationActivity.isBackgroundLocationGranted(activity)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 4207);
                } else {
                    activity.openAppSettings();
                }
                break;
            case 1:
                activity.openAppSettings();
                break;
            default:
                activity.finish();
                break;
        }
    }
}
