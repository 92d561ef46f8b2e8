/*
 * Attaches a click handler to an AlertDialog's positive button once the dialog is shown, for one
 * of four activities chosen by kind. The fields first and second carry untyped arguments whose
 * real types depend on kind and are cast in onShow. A host or argument of the wrong type therefore
 * throws ClassCastException at show time. Setting the listener directly on the button replaces
 * AlertDialog's default click handling, so a click does not dismiss the dialog on its own.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.plan.AdaptationRequest;
import app.route.NavigationSnapshot;
import app.route.RouteSummary;
import app.session.Account;

public final class PositiveButtonBinder implements DialogInterface.OnShowListener {
    /**
     * 0 expects CompanionCoachActivity, 1 RouteLibraryActivity, 2 RouteNavigationActivity, and any
     * other value RunActivity.
     */
    public final int kind;
    public final AppCompatActivity host;
    public final AlertDialog dialog;
    public final Object first;
    public final Object second;

    public PositiveButtonBinder(AppCompatActivity host, AlertDialog dialog, Object first, Object second, int kind) {
        this.kind = kind;
        this.host = host;
        this.dialog = dialog;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Hooks the positive button to the click handler of the activity this binder was made for
        switch (this.kind) {
            case 0: {
                CompanionCoachActivity activity = (CompanionCoachActivity) this.host;
                // -1 is DialogInterface.BUTTON_POSITIVE. getButton returns that view only after
                // the dialog is shown, which is why binding happens here.
                View button = this.dialog.getButton(-1);
                Runnable runnable = (Runnable) this.second;
                // In this case first holds an Account and second a Runnable, unlike the other
                // cases where first is an EditText.
                Account account = (Account) this.first;
                button.setOnClickListener(new DialogClickHandler(activity, account, this.dialog, runnable, 0));
                return;
            }
            case 1: {
                RouteLibraryActivity activity = (RouteLibraryActivity) this.host;
                View button = this.dialog.getButton(-1);
                EditText text = (EditText) this.first;
                RouteSummary summary = (RouteSummary) this.second;
                button.setOnClickListener(new DialogClickHandler(activity, this.dialog, text, summary));
                return;
            }
            case 2: {
                RouteNavigationActivity activity = (RouteNavigationActivity) this.host;
                View button = this.dialog.getButton(-1);
                EditText text = (EditText) this.first;
                NavigationSnapshot snapshot = (NavigationSnapshot) this.second;
                // The selectors 3 and 4 passed to DialogClickHandler differ per case, while case 1
                // uses a constructor with no selector argument.
                button.setOnClickListener(new DialogClickHandler(activity, text, snapshot, this.dialog, 3));
                return;
            }
            default: {
                RunActivity activity = (RunActivity) this.host;
                View button = this.dialog.getButton(-1);
                EditText text = (EditText) this.first;
                AdaptationRequest request = (AdaptationRequest) this.second;
                button.setOnClickListener(new DialogClickHandler(activity, text, request, this.dialog, 4));
                return;
            }
        }
    }
}
