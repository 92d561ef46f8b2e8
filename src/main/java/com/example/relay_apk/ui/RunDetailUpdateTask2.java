/*
 * A Runnable that handles the result of a sync on RunDetailActivity, reached through holder.c.
 * Neither action does anything unless isSessionAlive returns true, and both clear isExporting and
 * refresh the buttons. Action 0 shows the failure toast with the error text derived from message.
 * Other actions treat message as device names, show them, clear the API cache, reload the run and
 * show the success toast.
 */
package com.example.relay_apk.ui;

import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.u_2;
import app.relay.support.ExperienceRenderer;
import com.example.relay_apk.R;

public final class RunDetailUpdateTask2 implements Runnable {
    public final int action;
    public final u_2 holder;
    public final String message;

    public RunDetailUpdateTask2(u_2 holder, String str, int i) {
        this.action = i;
        this.holder = holder;
        this.message = str;
    }

    @Override
    public final void run() {
        String str = this.message;
        u_2 holder = this.holder;
        switch (this.action) {
            case 0:
                RunDetailActivity runDetailActivity = (RunDetailActivity) holder.c;
                if (runDetailActivity.isSessionAlive()) {
                    runDetailActivity.isExporting = false;
                    runDetailActivity.refreshButtons();
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(runDetailActivity, runDetailActivity.getString(R.string.detail_sync_yahoo_failed) + GuideDialogs.getErrorMessage(runDetailActivity, str), 1).show();
                }
                return;
            default:
                RunDetailActivity runDetailActivity2 = (RunDetailActivity) holder.c;
                if (runDetailActivity2.isSessionAlive()) {
                    runDetailActivity2.isExporting = false;
                    runDetailActivity2.deviceNames = str;
                    ((TextView) runDetailActivity2.findViewById(R.id.runDeviceText)).setText(str.isEmpty() ? runDetailActivity2.getString(R.string.device_unknown) : str);
                    runDetailActivity2.refreshButtons();
                    ExperienceRenderer.clearApiCache(runDetailActivity2);
                    runDetailActivity2.loadRun();
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(runDetailActivity2, runDetailActivity2.getString(R.string.detail_sync_yahoo_success), 0).show();
                }
                return;
        }
    }
}
