/*
 * Sets up a confirmation dialog once it has been shown. When checkedOnOpen is true, the positive
 * button starts disabled and a CheckedChangeDispatcher on the checkbox is given that button. When
 * it is false, the button starts enabled and no checkbox listener is added. Clicks on the button
 * are then routed to an ImportConfirmListener that carries the same callback, checkbox, dialog,
 * activity and flag.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import tianditu.TiandituTileSource;

public final class ConfirmDialogShowListener implements DialogInterface.OnShowListener {
    public final SportsPlatformsActivity activity;
    public final AlertDialog dialog;
    public final boolean checkedOnOpen;
    public final CheckBox checkBox;
    public final TiandituTileSource callback;

    public ConfirmDialogShowListener(TiandituTileSource callback, CheckBox checkBox, AlertDialog dialog, SportsPlatformsActivity activity, boolean checkedOnOpen) {
        this.activity = activity;
        this.dialog = dialog;
        this.checkedOnOpen = checkedOnOpen;
        this.checkBox = checkBox;
        this.callback = callback;
    }

    @Override
    public final void onShow(DialogInterface di) {
        int defaultFlag = SportsPlatformsActivity.defaultFlag;
        SportsPlatformsActivity activity = this.activity;
        AlertDialog dialog = this.dialog;
        // getButton(-1) returns the positive button, and AlertDialog only creates its buttons when
        // shown, which is why this wiring runs in onShow rather than before.
        View confirmButton = dialog.getButton(-1);
        boolean checked = this.checkedOnOpen;
        confirmButton.setEnabled(!checked);
        CheckBox checkBox = this.checkBox;
        if (checked) {
            // The checkbox gets a change listener only when it started checked, so in the other
            // case its toggling leaves the button's state alone.
            checkBox.setOnCheckedChangeListener(new CheckedChangeDispatcher(confirmButton, 3));
        }
        // Replacing the button's own click listener drops the automatic dismiss, so
        // ImportConfirmListener decides when the dialog closes.
        confirmButton.setOnClickListener(new ImportConfirmListener(this.callback, checkBox, (androidx.appcompat.app.i) dialog, activity, checked));
    }
}
