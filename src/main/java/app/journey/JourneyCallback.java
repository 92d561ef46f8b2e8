/*
 * Routes activity results back into JourneyActivity, with one instance per launcher and the branch
 * chosen by kind: camera permission, imported image, imported video, or a finished camera capture.
 * The permission branch clears permissionInFlight and, once granted, marks the snapshot active and
 * launches the queued camera. The capture branch takes the pending capture and file, clears both
 * fields, then either deletes the file or hands it to a worker task.
 */
package app.journey;

import android.net.Uri;

import app.entitlement.EntitlementRequestCallback;
import androidx.activity.result.ActivityResultCallback;

import com.example.relay_apk.journey.JourneyActivity;

import java.io.File;

public final class JourneyCallback implements ActivityResultCallback<Object> {
    public final int kind;
    public final JourneyActivity activity;

    public JourneyCallback(JourneyActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public boolean canCapture() {
        return activity.isSessionValid();
    }

    @Override
    public void onActivityResult(Object result) {
        JourneyActivity b = this.activity;
        switch (kind) {
            case 0 -> {
                Boolean granted = (Boolean) result;
                b.permissionInFlight = false;
                // With no importState from the capture click, the permission result is dropped
                // without touching the snapshot.
                if (b.importState == null) return;
                if (!Boolean.TRUE.equals(granted)) {
                    b.resetSnapshot();
                    b.setStatus("未授予相机权限，仍可导入本人图片或视频");
                    return;
                }
                b.snapshotActive = true;
                b.launchQueuedCamera();
            }
            case 1 -> {
                Uri uri = (Uri) result;
                b.onMediaReturned(uri, "phone_import_image");
            }
            case 3 -> {
                Uri uri = (Uri) result;
                b.onMediaReturned(uri, "phone_import_video");
            }
            default -> {
                Boolean success = (Boolean) result;
                b.keepCameraFile = false;
                EntitlementRequestCallback capture = b.pendingCapture;
                File file = b.pendingCameraFile;
                // Both fields are cleared before the checks so no later result can pick up the
                // same capture or file again.
                b.pendingCapture = null;
                b.pendingCameraFile = null;
                // Any failed, cancelled or out-of-session capture deletes its file and clears
                // capturePending, which unblocks the capture button.
                if (!success || capture == null || file == null || !b.isSessionValid()) {
                    if (file != null) b.deleteOwnedFile(file);
                    b.capturePending = false;
                    b.setStatus("未保存取消的照片");
                    return;
                }
                b.setStatus("正在保存真实照片…");
                app.task.ActionRunnable task = new app.task.ActionRunnable(b, capture, file, 3);
                b.worker.execute(task);
            }
        }
    }
}
