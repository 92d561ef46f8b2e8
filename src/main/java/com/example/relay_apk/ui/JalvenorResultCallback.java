package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import java.io.File;

import app.results.ResultCallback2;

/**
 * Handles the sketch editor's activity results by mode: 0 is the camera capture (Boolean), 1 is
 * the camera permission (Boolean), and any other value is the image picker (ActivityResult).
 */
public final class JalvenorResultCallback implements ResultCallback2 {
    public final int mode;
    public final JalvenorEditorActivity activity;

    public JalvenorResultCallback(JalvenorEditorActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onResult(Object object) {
        JalvenorEditorActivity activity = this.activity;
        switch (mode) {
            case 0: {
                boolean taken = Boolean.TRUE.equals(object);
                activity.setCameraLaunching(false);
                // Capture state is read into locals and cleared first, so every exit leaves no
                // capture pending. The file is then imported or deleted.
                File file = activity.getTempCaptureFile();
                Uri uri = activity.getCaptureUri();
                activity.setCaptureUri(null);
                if (uri != null) {
                    try {
                        // The URI grant is revoked whether or not a photo was taken.
                        activity.revokeUriPermission(uri, 3);
                    } catch (SecurityException e) {
                        // the grant may already be gone
                    }
                }
                if (!activity.ensureSessionValid()) {
                    activity.removeCaptureFile(file);
                } else if (taken && file != null) {
                    activity.setStatus(2131824418, true);
                    activity.importCapture(file, activity.getGeneration());
                } else {
                    activity.cancelPendingWork();
                    activity.setStatus(2131824396, false);
                }
                return;
            }
            case 1: {
                boolean granted = Boolean.TRUE.equals(object);
                // With no parked capture there is nothing to launch, so only the UI is refreshed.
                // Otherwise the grant outcome goes to launchCameraCapture.
                JalvenorEditorActivity.CameraRequest request = activity.getPendingCameraRequest();
                activity.setPendingCameraRequest(null);
                if (request == null) {
                    activity.setCameraLaunching(false);
                    activity.updateButtons();
                } else {
                    activity.launchCameraCapture(request, granted);
                }
                return;
            }
            default: {
                ActivityResult result = (ActivityResult) object;
                activity.setCameraLaunching(false);
                long requestId = activity.getLoadRequestId();
                activity.setLoadRequestId(-1L);
                if (!activity.ensureSessionValid()) return;
                // A picker answer for an older generation (the note changed meanwhile) is dropped.
                if (requestId != activity.getGeneration()) {
                    activity.setStatus(2131824406, false);
                    return;
                }
                Intent data = result == null ? null : result.getData();
                Uri uri = data == null ? null : data.getData();
                if (result != null && result.getResultCode() == Activity.RESULT_OK && uri != null) {
                    // Only content URIs are imported. Any other scheme gets an error status.
                    if (!"content".equals(uri.getScheme())) {
                        activity.setStatus(2131824394, false);
                    } else {
                        activity.setStatus(2131824418, true);
                        activity.importPicked(uri, requestId);
                    }
                } else {
                    activity.setStatus(2131824412, false);
                }
            }
        }
    }
}
