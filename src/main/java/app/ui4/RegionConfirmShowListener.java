/*
 * Attaches the save handler to the confirm dialog's positive button only once the dialog shows,
 * because AlertDialog creates its buttons then; epoch, region, account and fragment pass unchanged
 * to RegionSaveClickListener.
 */
package app.ui4;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.ble.RegionLabel;
import app.session.Account;

/** Once the region confirm dialog shows, its save button sends the chosen region (null clears it). */
public final class RegionConfirmShowListener implements DialogInterface.OnShowListener {
    public final int epoch;
    public final RegionLabel region;
    public final AlertDialog dialog;
    public final Account account;
    public final LeaderboardFragment fragment;

    public RegionConfirmShowListener(int epoch, RegionLabel region, AlertDialog dialog, Account account,
                                     LeaderboardFragment fragment) {
        this.epoch = epoch;
        this.region = region;
        this.dialog = dialog;
        this.account = account;
        this.fragment = fragment;
    }

    @Override
    public void onShow(DialogInterface ignored) {
        // The button's own listener replaces the dialog's built-in one, so a tap no longer closes
        // the dialog by itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new RegionSaveClickListener(epoch, region, dialog, account, fragment));
    }
}
