/*
 * Clears one of the owner's dialog fields when a dialog is dismissed. Mode 0 targets regionDialog
 * and any other mode targets menuDialog.
 */
package app.ui4;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final LeaderboardFragment owner;
    public final androidx.appcompat.app.i dialog;
    public final int mode;

    public DismissListener(LeaderboardFragment owner, androidx.appcompat.app.i dialog, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override public final void onDismiss(DialogInterface d) {
        switch (mode) {
            case 0:
                // The identity check clears the field only if it still holds the dialog this
                // listener was built with, so a newer dialog stored in the meantime is kept.
                if (owner.regionDialog == dialog) owner.regionDialog = null;
                break;
            default:
                if (owner.menuDialog == dialog) owner.menuDialog = null;
                break;
        }
    }
}
