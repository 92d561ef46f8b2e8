package com.example.relay_apk.ui;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import app.results.ResultCallback2;

import java.io.File;

/**
 * Handles activity results by mode: 0 is the camera capture (Boolean), 1 is the camera permission
 * (Boolean), and any other value is the picker (ActivityResult).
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
        switch (mode) {
            case 0: {
                Boolean taken = (Boolean) object;
                activity.pickerActive = false;
                // Capture state is read into locals and cleared before any check, so every exit
                // leaves no capture pending. The file is then imported or deleted.
                File file = activity.cameraFile;
                long serial = activity.cameraTargetSerial;
                activity.cameraFile = null;
                activity.cameraTargetSerial = -1L;
                Uri uri = activity.cameraUri;
                if (uri != null) {
                    try {
                        // The URI grant is revoked whether or not a photo was taken.
                        activity.revokeUriPermission(uri, 3);
                    } catch (SecurityException e) {
                        // the grant may already be gone
                    }
                    activity.cameraUri = null;
                }
                // An inactive activity or a changed entry serial discards the file, so a photo
                // never lands on a different entry.
                if (!activity.isActive()) {
                    activity.discardFile(file);
                } else if (serial != activity.entrySerial) {
                    activity.discardFile(file);
                    activity.showStatus(2131824406, false);
                } else if (taken && file != null) {
                    activity.showStatus(2131824418, true);
                    PhotoImportTask importTask = new PhotoImportTask(activity, file, serial, 0);
                    activity.importTask = activity.executor.submit(importTask);
                } else {
                    activity.discardFile(file);
                    activity.showStatus(2131824396, false);
                }
                return;
            }
            case 1: {
                Boolean granted = (Boolean) object;
                // The flag clears first. With no parked capture there is nothing to launch, so
                // only the UI is refreshed. Otherwise the grant outcome goes to launchCamera.
                activity.awaitingCameraPermission = false;
                PendingCapture capture = activity.pendingCapture;
                activity.pendingCapture = null;
                if (capture == null) {
                    activity.updateUi();
                } else {
                    activity.launchCamera(capture, granted);
                }
                return;
            }
            default: {
                ActivityResult result = (ActivityResult) object;
                activity.pickerActive = false;
                long serial = activity.pickerTargetSerial;
                // The serial is reset before any check, as in the camera path, so a stale picker
                // target cannot survive this result.
                activity.pickerTargetSerial = -1L;
                if (activity.isActive()) {
                    if (serial != activity.entrySerial) {
                        activity.showStatus(2131824406, false);
                    } else {
                        Intent data = result.getData();
                        Uri uri = data == null ? null : data.getData();
                        // Only a -1 result code with a non-null URI starts an import. A missing
                        // Intent counts as no URI.
                        if (result.getResultCode() == -1 && uri != null) {
                            // Only content URIs are imported. Any other scheme gets an error
                            // status.
                            if (!"content".equals(uri.getScheme())) {
                                activity.showStatus(2131824394, false);
                            } else {
                                activity.showStatus(2131824418, true);
                                PhotoImportTask importTask = new PhotoImportTask(activity, serial, uri, 1);
                                activity.importTask = activity.executor.submit(importTask);
                            }
                        } else {
                            activity.showStatus(2131824412, false);
                        }
                    }
                }
            }
        }
    }
}
