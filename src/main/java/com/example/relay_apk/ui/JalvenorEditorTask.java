package com.example.relay_apk.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.core.content.FileProvider;

import compat.PermissionCheck;

import java.io.File;
import java.io.IOException;

/**
 * One Runnable for several editor actions, chosen by mode: 0 stores the sketch in the current
 * entry, 1 starts a camera capture, 2 opens the image picker, and any other value ends loading as
 * timed out.
 */
public final class JalvenorEditorTask implements Runnable {
    public final int mode;
    public final JalvenorEditorActivity activity;

    public JalvenorEditorTask(JalvenorEditorActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Skipped while restoring, so a restore does not mark the entry dirty. Also
                // skipped once the activity is no longer active.
                if (!activity.restoring && activity.isActive()) {
                    activity.currentEntry.strokes = activity.sketchView.getStrokes();
                    activity.currentEntry.drawingState = activity.sketchView.getDrawingState();
                    activity.currentEntry.dirty = true;
                    activity.updateUi();
                }
                return;
            }
            case 1: {
                Object lock = JalvenorEditorActivity.lock;
                // A save, load, open picker or pending permission request blocks a new capture, so
                // only one capture flow runs at a time.
                if (activity.isActive() && activity.hasCamera && !activity.saving && !activity.loading
                        && !activity.pickerActive && !activity.awaitingCameraPermission && activity.photoDir != null) {
                    activity.discardPendingCapture();
                    // The result callback compares this serial with the current one. A photo
                    // returned after the user switched entries is then discarded instead of
                    // attached.
                    activity.cameraTargetSerial = activity.entrySerial;
                    try {
                        activity.cameraFile = File.createTempFile("camera-", ".jpg", activity.photoDir);
                        activity.cameraUri = FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".fileprovider", activity.cameraFile);
                        PendingCapture capture = new PendingCapture(activity.ownerNamespace, activity.jalvenorId,
                                activity.entrySerial, activity.currentEntry.id, activity.cameraFile.getAbsolutePath());
                        activity.showStatus(2131824398, true);
                        // A 0 result launches at once. Any other result parks the capture until
                        // the permission callback.
                        if (PermissionCheck.check(activity, "android.permission.CAMERA") == 0) {
                            activity.launchCamera(capture, true);
                        } else {
                            // resumed from the permission result callback
                            activity.pendingCapture = capture;
                            activity.awaitingCameraPermission = true;
                            activity.pickerActive = true;
                            activity.cameraPermissionLauncher.launch("android.permission.CAMERA");
                        }
                    } catch (ActivityNotFoundException e) {
                        // Both failure paths clear the flags set above, so later capture or picker
                        // requests are not blocked.
                        activity.awaitingCameraPermission = false;
                        activity.pickerActive = false;
                        activity.discardPendingCapture();
                        activity.showStatus(2131824408, false);
                    } catch (IOException | IllegalArgumentException | SecurityException e) {
                        activity.awaitingCameraPermission = false;
                        activity.pickerActive = false;
                        activity.discardPendingCapture();
                        activity.showStatus(2131824397, false);
                    }
                }
                return;
            }
            case 2: {
                Object lock = JalvenorEditorActivity.lock;
                if (activity.isActive() && !activity.saving && !activity.loading && !activity.pickerActive
                        && activity.photoDir != null) {
                    activity.discardPendingCapture();
                    // Same serial guard as the camera path. -1 means no picker target.
                    activity.pickerTargetSerial = activity.entrySerial;
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT")
                            .addCategory("android.intent.category.OPENABLE").setType("image/*").addFlags(1);
                    try {
                        // Set before launching, so a second tap cannot open another picker. The
                        // catch resets it together with the serial.
                        activity.pickerActive = true;
                        activity.showStatus(2131824413, true);
                        activity.imagePickerLauncher.launch(intent);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        activity.pickerActive = false;
                        activity.pickerTargetSerial = -1L;
                        activity.showStatus(2131824409, false);
                    }
                }
                return;
            }
            default: {
                Object lock = JalvenorEditorActivity.lock;
                if (activity.isActive()) {
                    // Clearing loading here lets the save, camera and picker actions run again.
                    activity.loading = false;
                    activity.loadTimedOut = true;
                    activity.showStatus(2131824365, false);
                }
            }
        }
    }
}
