/*
 * Receives location, recording and result callbacks for the run screen. A location centres the
 * route map or shows a message, and a recording change refreshes the voice UI. onResult reads a
 * Boolean: kind 2 reports whether the active run started, and any other kind reports whether a
 * route photo was captured.
 */
package com.example.relay_apk.ui;

import android.location.Location;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import app.journey.TextJoiner;
import app.results.ResultCallback2;
import app.route.LocationCallback;
import app.workout.CoachHelpers;


import java.io.File;

public final class RunActivityCallback implements ResultCallback2, LocationCallback {
    public final int kind;
    public final RunActivity activity;

    public RunActivityCallback(RunActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onLocation(Location location, String message) {
        RunActivity runActivity = activity;
        // Location updates stop here for a closing screen, indoor mode, a missing map view, or
        // once gpsReady or mapReady is set.
        if (runActivity.isFinishing() || runActivity.isDestroyed()) return;
        if (runActivity.indoorMode) return;
        if (runActivity.routeMapView == null) return;
        if (runActivity.gpsReady) return;
        if (runActivity.mapReady) return;
        // The map is updated only while CoachHelpers reports no running service.
        if (!CoachHelpers.isServiceRunning()) {
            app.session.Account route = runActivity.activeRoute;
            // If an active route no longer matches the plan cache, the update is skipped entirely,
            // including the visibility refresh.
            if (route != null && !route.matches(runActivity.planCache)) return;
            if (location != null) {
                runActivity.routeMapView.centerOn(location.getLatitude(), location.getLongitude());
                runActivity.routeMapView.invalidateMap();
            } else {
                TextView statusView = (TextView) runActivity.findViewById(2131231810);
                // message must be non-null here; an empty message leaves the status view
                // untouched.
                if (statusView != null && !message.isEmpty()) {
                    statusView.setText(message + runActivity.getString(2131825018));
                }
            }
            runActivity.updateRouteMapVisibility();
        }
    }

    public void onRecordingChanged(long time, String message, boolean recording) {
        RunActivity runActivity = activity;
        // The time, message and recording arguments are not used; only a UI-thread refresh is
        // posted.
        runActivity.runOnUiThread(runActivity::refreshVoiceUi);
    }

    @Override
    public void onResult(Object object) {
        // Only Boolean.TRUE counts as success, so a null result takes the failure path.
        Boolean result = (Boolean) object;
        switch (kind) {
            case 2: {
                RunActivity runActivity = activity;
                runActivity.isActive = false;
                if (!Boolean.TRUE.equals(result)) {
                    // On failure the run target, route key and foreground flag are cleared. The
                    // message appears only if there was a target and the screen is active and
                    // alive.
                    boolean hadTarget = runActivity.runTarget != null;
                    runActivity.runTarget = null;
                    runActivity.routeKey = null;
                    runActivity.isForeground = false;
                    if (hadTarget && runActivity.active && !runActivity.isFinishing() && !runActivity.isDestroyed()) {
                        TextJoiner.showMessage(runActivity, 2131825023, runActivity, 0);
                    }
                    return;
                }
                runActivity.isForeground = true;
                runActivity.onActiveStarted();
                return;
            }
            default: {
                RunActivity runActivity = activity;
                Uri uri = runActivity.routePhotoUri;
                if (uri != null) {
                    try {
                        // Flag 3 is read plus write URI permission; a SecurityException from
                        // revoking is ignored so the result is still handled.
                        runActivity.revokeUriPermission(uri, 3);
                    }
                    catch (SecurityException securityException) {}
                }
                if (Boolean.TRUE.equals(result)) {
                    File file = runActivity.routePhotoFile;
                    // Success also needs the capture file to exist as a regular file with non-zero
                    // length; otherwise the pending capture is cleared and the failure toast
                    // shown.
                    if (file != null && file.isFile() && runActivity.routePhotoFile.length() != 0L) {
                        // A photo rejected by acceptRoutePhoto clears the capture and shows a
                        // different toast from a failed capture.
                        if (!runActivity.acceptRoutePhoto(runActivity.routePhotoDestination)) {
                            runActivity.clearPendingCapture();
                            Toast.makeText(runActivity, runActivity.getString(2131825029), 1).show();
                            return;
                        }
                        runActivity.routePhotoReady = true;
                        runActivity.showRouteCapture();
                        return;
                    }
                }
                runActivity.clearPendingCapture();
                Toast.makeText(runActivity, runActivity.getString(2131825028), 0).show();
                return;
            }
        }
    }
}
