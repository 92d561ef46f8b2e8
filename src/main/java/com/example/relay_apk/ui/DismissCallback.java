package com.example.relay_apk.ui;

import android.content.DialogInterface;

/**
 * Forgets a dialog on its host once it is dismissed; kind 3: the confirm dialog of a
 * ShareRouteButton (kept only while it is still the button's dialog).
 */
public final class DismissCallback implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object host;

    public DismissCallback(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (kind == 3) {
            ShareRouteButton button = (ShareRouteButton) host;
            if (button.dialog == dialog) button.dialog = null;
        }
    }
}
