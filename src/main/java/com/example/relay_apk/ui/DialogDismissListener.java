/*
 * Click listener bound to a SheetDialog. onClick dismisses that dialog, whatever action value the
 * listener was built with.
 */
package com.example.relay_apk.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import sheet.SheetDialog;

/**
 * Click listener that closes the given dialog.
 */
public final class DialogDismissListener implements View.OnClickListener {
    public final int action;
    public final SheetDialog dialog;

    public DialogDismissListener(SheetDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AppCompatDialog dlg = dialog;
        // Every branch, including unknown action values, makes the same dismiss call.
        switch (action) {
            case 0: dlg.dismiss(); break;
            case 1: dlg.dismiss(); break;
            default: dlg.dismiss(); break;
        }
    }
}
