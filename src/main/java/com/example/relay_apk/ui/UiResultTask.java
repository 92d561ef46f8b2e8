package com.example.relay_apk.ui;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.backup.BackupPreview;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

/**
 * A worker's result shown on its screen's UI thread. Kind 6: a settings screen's local data
 * transfer has ended; the progress dialog closes and the screen takes a new transfer again, then
 * the error, the backup's preview or a done message is shown and the status redrawn.
 */
public final class UiResultTask implements Runnable {
    public final SettingsActivity activity;
    public final AlertDialog progress;
    public final Object result;
    public final Exception error;
    public final ActivityCode code;
    public final int kind;

    public UiResultTask(SettingsActivity activity, AlertDialog progress, Object result, Exception error, ActivityCode code, int kind) {
        this.activity = activity;
        this.progress = progress;
        this.result = result;
        this.error = error;
        this.code = code;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The dialog is closed and busy cleared even when the screen is finishing.
        try {
            progress.dismiss();
        } catch (RuntimeException ignored) {
        }
        activity.busy = false;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (error != null) {
            activity.showError(error);
        } else if (result instanceof BackupPreview) {
            activity.showPreviewDialog((BackupPreview) result);
        } else {
            // Mode 0 is the route file export; the other modes change the phone's own data.
            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app,
                    code.mode == 0 ? "路线文件已导出" : "本机数据已处理完成"), Toast.LENGTH_SHORT).show();
        }
        activity.refreshStatus();
    }
}
