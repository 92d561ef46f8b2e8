/*
 * Click handler that does nothing once the activity's session is inactive. On Android 13 and
 * above, when the check call returns non-zero, it stores the two values and userId in the
 * activity's pending fields, requests notification permission and shows a toast. Otherwise it
 * retries the export with the two values straight away. Request code 1306 identifies this request
 * in the activity's permission result.
 */
package com.example.relay_apk.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import com.example.relay_apk.R;

public final class NotificationPermissionClickListener implements DialogInterface.OnClickListener {
    public final SaveRunActivity activity;
    public final int firstValue;
    public final int secondValue;

    public NotificationPermissionClickListener(SaveRunActivity activity, int firstValue, int secondValue) {
        this.activity = activity;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override public void onClick(DialogInterface dialog, int ignored) {
        if (!activity.isSessionActive()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && C.g_2.a(activity, Manifest.permission.POST_NOTIFICATIONS) != 0) {
            activity.pendingPermX = firstValue;
            activity.pendingPermY = secondValue;
            activity.pendingPermTs = activity.userId;
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    1306);
            Toast.makeText(activity, activity.getString(R.string.notif_request_toast),
                    Toast.LENGTH_LONG).show();
        } else {
            activity.retryPendingExport(firstValue, secondValue);
        }
    }
}
