package com.example.relay_apk.ui;

import android.content.DialogInterface;

/**
 * Forgets a dismissed run-screen dialog. Slot 6 is the voice transcript dialog (permissionDialog);
 * any other slot is the shared activeDialog. A field already holding a newer dialog is kept.
 */
public final class RunDialogDismissListener implements DialogInterface.OnDismissListener {
    public final RunActivity activity;
    public final int slot;

    public RunDialogDismissListener(RunActivity activity, int slot) {
        this.activity = activity;
        this.slot = slot;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (slot == 6) {
            if (activity.permissionDialog == dialog) activity.permissionDialog = null;
        } else if (activity.activeDialog == dialog) {
            activity.activeDialog = null;
        }
    }
}
