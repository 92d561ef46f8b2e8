/*
 * Dialog button handler that calls startHeartRateScan(false) only while the fragment is still
 * added, so a click arriving after it is detached starts nothing.
 */
package app.ui4;

import android.content.DialogInterface;

/** Confirms the heart-rate guide dialog: starts listening for heart-rate broadcasts. */
public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final FitnessDevicesFragment fragment;
    public final int kind;

    public ConfirmDialogClickListener(FitnessDevicesFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (fragment.isAdded()) fragment.startHeartRateScan(false);
    }
}
