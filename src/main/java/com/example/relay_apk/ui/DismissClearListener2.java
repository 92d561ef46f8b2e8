/*
 * Clears the run activity's current-dialog reference when the dialog this listener was built for
 * is dismissed, and kind 0 also turns auto-pause off. The identity check keeps the dismissal of an
 * older dialog from clearing a newer one that is already showing.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

public final class DismissClearListener2 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final RunActivity activity;
    public final androidx.appcompat.app.i dialog;
    public DismissClearListener2(RunActivity activity, androidx.appcompat.app.i dialog, int kind) { this.kind = kind; this.activity = activity; this.dialog = dialog; }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {
        case 0: {
            if (activity.currentDialog == this.dialog) {
            activity.currentDialog = null;
            activity.autoPauseEnabled = false;
        } 
            return;
        }
        default: {
            if (activity.currentDialog == this.dialog) {
            activity.currentDialog = null;
        } 
        }
        }
    }
}
