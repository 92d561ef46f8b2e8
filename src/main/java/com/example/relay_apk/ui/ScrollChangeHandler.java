/*
 * Forwards a view's scroll changes to the host screen, choosing the handler by kind.
 */
package com.example.relay_apk.ui;

import android.view.View;

public final class ScrollChangeHandler implements View.OnScrollChangeListener {
    public final int kind;
    public final androidx.appcompat.app.l_2 host;
    public ScrollChangeHandler(androidx.appcompat.app.l_2 host, int kind) { this.kind = kind; this.host = host; }
    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Kind 0 needs an IndoorExhibitionActivity host and any other kind needs a RunActivity,
        // because host is cast without a check.
        switch (kind) {
            case 0 -> ((IndoorExhibitionActivity) host).onContentScrolled();
            default -> ((RunActivity) host).updateArcadeViewport();
        }
    }
}
