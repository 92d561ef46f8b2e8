package com.example.relay_apk.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.UUID;

/**
 * One Runnable for several sketch editor actions, chosen by mode: 0 takes the drawing into the
 * editor state (the canvas's change listener), 1 starts a camera capture, 2 opens the image
 * picker, and any other value ends loading as timed out.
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
        JalvenorEditorActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // Skipped while restoring, so a restore does not mark the note dirty. Also
                // skipped once the session is no longer valid.
                if (!activity.restoring && activity.ensureSessionValid()) {
                    JalvenorEditorActivity.EditorState state = activity.editorState;
                    state.strokes = activity.getCanvasView().getStrokes();
                    state.drawingState = activity.getCanvasView().getDrawingState();
                    state.dirty = true;
                    activity.updateButtons();
                }
                return;
            }
            case 1: {
                // A save, load, open picker or pending capture blocks a new capture, so only one
                // capture flow runs at a time.
                if (!canStartPhotoFlow(activity)) return;
                activity.cancelPendingWork();
                try {
                    File file = new File(activity.getWorkDir(), "camera-" + UUID.randomUUID() + ".jpg");
                    if (!file.createNewFile()) throw new java.io.IOException("capture_file_exists");
                    activity.setTempCaptureFile(file);
                    activity.setCaptureUri(FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".fileprovider", file));
                    JalvenorEditorActivity.CameraRequest request = new JalvenorEditorActivity.CameraRequest(
                            activity.session.getUserId(), activity.session.getToken(), activity.editorState.id,
                            activity.getGeneration(), file.getAbsolutePath());
                    activity.setStatus(2131824398, true);
                    if (activity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                        activity.launchCameraCapture(request, true);
                    } else {
                        // Resumed from the permission result callback.
                        activity.setPendingCameraRequest(request);
                        activity.setCameraLaunching(true);
                        activity.cameraPermissionLauncher.launch("android.permission.CAMERA");
                    }
                } catch (ActivityNotFoundException e) {
                    activity.setCameraLaunching(false);
                    activity.cancelPendingWork();
                    activity.setStatus(2131824408, false);
                } catch (java.io.IOException | IllegalArgumentException | SecurityException e) {
                    activity.setCameraLaunching(false);
                    activity.cancelPendingWork();
                    activity.setStatus(2131824397, false);
                }
                return;
            }
            case 2: {
                if (!canStartPhotoFlow(activity)) return;
                activity.cancelPendingWork();
                // The picker result must still belong to this generation.
                activity.setLoadRequestId(activity.getGeneration());
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // Set before launching, so a second tap cannot open another picker. The catch
                    // resets it.
                    activity.setCameraLaunching(true);
                    activity.setStatus(2131824413, true);
                    activity.getPickImageLauncher().launch(intent);
                } catch (ActivityNotFoundException | SecurityException e) {
                    activity.setCameraLaunching(false);
                    activity.setLoadRequestId(-1L);
                    activity.setStatus(2131824409, false);
                }
                return;
            }
            default: {
                if (activity.ensureSessionValid()) {
                    // Clearing busy here lets the save, camera and picker actions run again.
                    activity.busy = false;
                    activity.setStatus(2131824365, false);
                }
            }
        }
    }

    private static boolean canStartPhotoFlow(JalvenorEditorActivity activity) {
        return activity.ensureSessionValid() && !activity.busy && !activity.editorState.savePending
                && !activity.getProcessing() && !activity.getCameraLaunching() && !activity.getReadOnly()
                && activity.getWorkDir() != null;
    }
}
