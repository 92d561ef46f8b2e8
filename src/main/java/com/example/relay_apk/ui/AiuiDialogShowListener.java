/*
 * Wires the positive button of an already built binding dialog once it is shown, because
 * AlertDialog buttons can be fetched only after show. The button's click listener is replaced with
 * an ActionClickListener2 of kind 0. That listener gets the activity, input, name, dialog and
 * binding record stored here, so a click no longer dismisses the dialog by itself.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.session.BindingRecord;

public final class AiuiDialogShowListener implements DialogInterface.OnShowListener {

    public final AiuiBindingActivity activity;
    public final AlertDialog dialog;
    public final EditText routeNameInput;
    public final String routeName;
    public final BindingRecord routeLoader;

    public AiuiDialogShowListener(AiuiBindingActivity activity, AlertDialog dialog, EditText routeNameInput, String routeName, BindingRecord routeLoader) {
        this.activity = activity;
        this.dialog = dialog;
        this.routeNameInput = routeNameInput;
        this.routeName = routeName;
        this.routeLoader = routeLoader;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AiuiBindingActivity activity = this.activity;
        final AlertDialog dialog = this.dialog;
        // Passes the name and binding record captured at construction to ActionClickListener2 kind
        // 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener2(activity, routeNameInput, routeName, dialog, routeLoader, 0));
    }
}
