/*
 * Handles a dialog dismissal by kind. Kinds 0 and 1, and any kind other than 0 to 2, set the
 * owner's dialog field to null; kind 2 runs the owner as a UiActionRunnable.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

public final class DismissClearListener implements DialogInterface.OnDismissListener {
    /**
     * Picks the owner type in onDismiss. An owner that does not match its kind fails there with a
     * ClassCastException.
     */
    public final int kind;
    public final Object owner;

    public DismissClearListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public final void onDismiss(DialogInterface ignored) {
        Object o = owner;
        switch (kind) {
            case 0:
                ((JalvenorLibraryActivity) o).dialog = null;
                return;
            case 1:
                ((RouteDrawActivity) o).dialog = null;
                return;
            case 2:

                ((UiActionRunnable) o).run();
                return;
            default:
                ((ShareRouteButton) o).dialog = null;
        }
    }
}
