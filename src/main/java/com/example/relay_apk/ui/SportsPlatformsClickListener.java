/*
 * Runs a supplied action on the sports platforms screen only while the session is valid and
 * neither syncing nor everMeBusy is set. A nonzero mode also requires that no pendingFile is held.
 */
package com.example.relay_apk.ui;

import android.view.View;

public final class SportsPlatformsClickListener implements View.OnClickListener {
    public final int mode;
    public final SportsPlatformsActivity activity;
    public final Runnable action;

    public SportsPlatformsClickListener(SportsPlatformsActivity activity, Runnable action, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        Runnable action = this.action;
        SportsPlatformsActivity activity = this.activity;
        if (mode != 0) {
            if (!activity.isSessionValid() || activity.everMeBusy
                    || activity.syncing || activity.pendingFile != null) return;
            action.run();
            return;
        }
        // Mode 0 skips the pendingFile check, so its action can run while a file is pending.
        if (!activity.isSessionValid() || activity.syncing || activity.everMeBusy) return;
        action.run();
    }
}
