/*
 * Holds one AlertDialog and dismisses it whenever c is invoked; the owner argument is not used.
 */
package com.example.relay_apk.ui;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.f_2;
import androidx.lifecycle.u_2;

public final class DismissOnEventObserver implements f_2 {
    public final AlertDialog dialog;

    public DismissOnEventObserver(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void c(u_2 owner) {
        this.dialog.dismiss();
    }
}
