/*
 * Binds a photo position at construction and forwards every click to the share card activity's
 * photo selection for that position.
 */
package com.example.relay_apk.ui;

import android.view.View;

/** Two-mode click forwarder; both modes call the same target method. */
public final class ShareCardClickListener2 implements View.OnClickListener {
    public final int mode;
    public final ShareCardActivity activity;
    public final int position;
    public ShareCardClickListener2(ShareCardActivity activity, int position, int mode) {
        this.mode = mode; this.activity = activity; this.position = position;
    }
    @Override public final void onClick(View v) {
        // The early return for a nonzero mode makes the same call as the fall-through, so both
        // paths select the same position.
        if (mode != 0) { activity.selectPhoto(position); return; }
        activity.selectPhoto(position);
    }
}
