/*
 * Routes a dialog cancel by its type code: 0 calls RunActivity's cancel handler, 1 sets
 * SaveRunActivity's postRunConsumed, and any other code clears SettingsActivity's preview. The
 * target must be the activity matching its code, or the cast throws.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

public final class CancelDispatcher implements DialogInterface.OnCancelListener {
    public final int type;
    public final androidx.appcompat.app.AppCompatActivity target;

    public CancelDispatcher(androidx.appcompat.app.AppCompatActivity target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override public void onCancel(DialogInterface dialog) {
        switch (this.type) {
        case 0:
            ((RunActivity)this.target).onDialogCancelled();
            break;
        case 1:
            ((SaveRunActivity)this.target).postRunConsumed = true;
            break;
        default:
            ((SettingsActivity)this.target).clearPreview();
            break;
        }
    }
}
