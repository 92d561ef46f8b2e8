/*
 * Clears FitnessDevicesFragment state when a dialog is dismissed, but only if the fragment still
 * refers to this same dialog instance, so dismissing an older dialog cannot undo a newer one. Mode
 * 0 matches pairingDialog and nulls it; any other mode matches heartRateScanner and calls
 * clearPendingState.
 */
package app.ui4;

import android.content.DialogInterface;

import androidx.appcompat.app.i;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final FitnessDevicesFragment fragment;
    public final i dialog;

    public DialogDismissListener(FitnessDevicesFragment fragment, i dialog, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0: {
                FitnessDevicesFragment fitnessDevicesFragment = this.fragment;
                if (fitnessDevicesFragment.pairingDialog == this.dialog) {
                    fitnessDevicesFragment.pairingDialog = null;
                }
                break;
            }
            default: {
                FitnessDevicesFragment fitnessDevicesFragment = this.fragment;
                if (fitnessDevicesFragment.heartRateScanner == this.dialog) {
                    fitnessDevicesFragment.clearPendingState();
                }
                break;
            }
        }
    }
}
