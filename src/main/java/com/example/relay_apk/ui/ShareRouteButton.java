/*
 * Controls the share-route button on a screen. It labels, enables and selects the button according
 * to whether the full route is shown, and dismisses the related dialog when the state no longer
 * calls for it. Once closed, it also detaches its click listener.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.button.MaterialButton;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class ShareRouteButton implements AutoCloseable {

    public final androidx.appcompat.app.l_2 activity;
    public final MaterialButton button;
    public final BooleanSupplier canShow;
    public androidx.appcompat.app.i dialog;
    public boolean closed;
    public boolean routeShown;

    /**
     * The button starts in the hidden, disabled state. Clicks go to an ActivityClickHandler built
     * with this object, the consumer, the activity and code 3.
     */
    public ShareRouteButton(androidx.appcompat.app.l_2 activity, int buttonId, BooleanSupplier canShow, Consumer consumer) {
        this.activity = activity;
        button = (MaterialButton) activity.findViewById(buttonId);
        this.canShow = canShow;
        button.setOnClickListener(new ActivityClickHandler(this, consumer, activity, 3));
        updateButton(false, false);
    }

    public final boolean canShowButton() {
        Activity host = activity;
        // Checked in order: not closed, then activity not finishing or destroyed, and only then
        // the supplied canShow test.
        return !closed && !host.isFinishing() && !host.isDestroyed() && canShow.getAsBoolean();
    }

    public static boolean hasConfirmedCompleteRoute(Intent via) {
        // A null intent and a missing extra both count as not confirmed.
        return via != null && via.getBooleanExtra("share_confirmed_complete_route", false);
    }

    public final void updateButton(boolean show, boolean visible) {
        routeShown = show;
        button.setText(LanguageStrings.localize(LanguageText.app, show ? "完整轨迹已开启 · 点此隐藏起终点" : "分享完整轨迹 · 默认隐藏起终点 500 米"));
        button.setContentDescription(button.getText());
        button.setSelected(show);
        // Once close has run, the button stays disabled whatever visible says.
        button.setEnabled(!closed && visible);
        // An open dialog is dismissed when the button is hidden or the full route is already on.
        if (!visible || show) {
            androidx.appcompat.app.AppCompatDialog shownDialog = dialog;
            if (shownDialog != null) {
                shownDialog.dismiss();
            }
        }
    }

    /** The share maker's name for updateButton. */
    public final void setState(boolean show, boolean visible) {
        updateButton(show, visible);
    }

    @Override
    public final void close() {
        // closed is set first so later updateButton and canShowButton calls see it. Removing the
        // click listener stops further clicks.
        closed = true;
        androidx.appcompat.app.AppCompatDialog shownDialog = dialog;
        if (shownDialog != null) {
            shownDialog.dismiss();
        }
        button.setOnClickListener(null);
    }
}
