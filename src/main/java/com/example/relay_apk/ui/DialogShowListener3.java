/*
 * Dialog show listener that, once its dialog is on screen, replaces the positive button's click
 * handler with a MultiActionClickListener2. This overrides the dialog's default close-on-click, so
 * closing is left to that listener, which receives the dialog. Each constructor fills five untyped
 * captured slots in its own layout and sets kind. onShow casts the slots back according to kind,
 * so the slot order used in a constructor must match the branch that reads it.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.l_2;

import app.route.NavigationSnapshot;
import app.session.Account;
import app.session.SessionManager;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {

    /**
     * The meaning of each captured slot depends on kind; see each constructor for its layout.
     */
    public final Object captured0;
    public final Object captured1;
    public final Object captured2;
    public final Object captured3;
    public final Object captured4;
    public final AlertDialog dialog;
    /**
     * Value 0 selects the account branch and 2 the laps branch. Every other value, including the
     * power constructor's 1, takes the power branch.
     */
    public final int kind;

    /**
     * Kind 0 layout: the confirmation flag array, the activity, the session manager, the account
     * and the action to run after an account change.
     */
    public DialogShowListener3(AlertDialog dialog, boolean[] 确认, l_2 activity, SessionManager sessionManager, Account account, Runnable accountChangedAction) {
        this.kind = 0;
        this.dialog = dialog;
        captured0 = 确认;
        captured1 = activity;
        captured2 = sessionManager;
        captured3 = account;
        captured4 = accountChangedAction;
    }

    /**
     * Kind 1 layout: the activity, then the three power label strings, then the power input in
     * captured4.
     */
    public DialogShowListener3(RouteNavigationActivity activity, AlertDialog dialog, String powerText, String powerCurrentText, String powerUnitText, EditText powerInput) {
        this.kind = 1;
        captured0 = activity;
        this.dialog = dialog;
        captured1 = powerText;
        captured2 = powerCurrentText;
        captured3 = powerUnitText;
        captured4 = powerInput;
    }

    /**
     * Kind 2, the target-laps dialog: the activity in captured0, the navigation snapshot taken at
     * click time in captured1 and the input in captured4.
     */
    public DialogShowListener3(RouteNavigationActivity activity, AlertDialog dialog, EditText input, NavigationSnapshot snapshot, int kind) {
        // The caller's kind is stored as given. Only 2 reaches the laps branch, and other values
        // fall to the power branch, which casts these slots differently.
        this.kind = kind;
        this.dialog = dialog;
        captured0 = activity;
        captured1 = snapshot;
        captured2 = null;
        captured3 = null;
        captured4 = input;
    }

    @Override
    public void onShow(DialogInterface d) {
        switch (kind) {
            case 0: {
                AlertDialog dialog = this.dialog;
                // -1 is DialogInterface.BUTTON_POSITIVE. The button exists only after the dialog
                // is shown, which is why this is done in onShow.
                View validButton = dialog.getButton(-1);
                boolean[] 确认 = (boolean[]) captured0;
                Runnable accountChangedAction = (Runnable) captured4;
                l_2 activity = (l_2) captured1;
                SessionManager sessionManager = (SessionManager) captured2;
                Account account = (Account) captured3;
                // MultiActionClickListener2 mode 0 gets the account-change data plus the dialog to
                // close.
                validButton.setOnClickListener(new MultiActionClickListener2(确认, activity, sessionManager, account, (androidx.appcompat.app.i) dialog, accountChangedAction, 0));
                return;
            }
            case 2: {
                // The target-laps dialog: the positive button checks the entered total before it
                // is sent, through MultiActionClickListener2 mode 3.
                AlertDialog dialog = this.dialog;
                View validButton = dialog.getButton(-1);
                // The activity and snapshot are passed uncast, and the two middle arguments are
                // null for this mode.
                validButton.setOnClickListener(new MultiActionClickListener2(captured0, captured1, null, null, (androidx.appcompat.app.i) dialog, captured4, 3));
                return;
            }
            default:
                break;
        }
                // The power branch: kind 1, or any kind other than 0 and 2, wires
                // MultiActionClickListener2 mode 2 with the labels and input.
                RouteNavigationActivity activity = (RouteNavigationActivity) captured0;
                AlertDialog dialog = this.dialog;
                View validButton = dialog.getButton(-1);
                EditText powerInput = (EditText) captured4;
                String powerText = (String) captured1;
                String powerCurrentText = (String) captured2;
                String powerUnitText = (String) captured3;
                validButton.setOnClickListener(new MultiActionClickListener2(activity, powerText, powerCurrentText, powerUnitText, (androidx.appcompat.app.i) dialog, powerInput, 2));
    }
}
