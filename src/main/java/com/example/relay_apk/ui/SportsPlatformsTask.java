/*
 * Hands a received payload to the sports platforms screen in two steps, picked by mode. Mode 0
 * checks the session and re-posts the payload through runOnUi in a new task. Any other mode makes
 * the payload the pending file and previews it.
 */
package com.example.relay_apk.ui;

import java.util.Arrays;

import tianditu.TiandituTileSource;

public final class SportsPlatformsTask implements Runnable {
    public final int mode;
    public final SportsPlatformsActivity activity;
    public final TiandituTileSource payload;

    public SportsPlatformsTask(SportsPlatformsActivity activity, TiandituTileSource payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        TiandituTileSource payload = this.payload;
        SportsPlatformsActivity activity = this.activity;
        switch (mode) {
            case 0:
                if (!activity.isSessionValid()) {
                    // The screen is gone, so the buffered bytes are wiped.
                    Arrays.fill((byte[]) payload.client, (byte) 0);
                } else {
                    // A new task is created because mode is final. It carries the same activity
                    // and payload.
                    activity.runOnUi(new SportsPlatformsTask(activity, payload, 1));
                }
                return;
            default:
                // The previous pending file is cleared before the new payload replaces it in
                // pendingFile and is passed to previewFile.
                activity.clearPendingFile();
                activity.pendingFile = payload;
                activity.previewFile(payload);
                return;
        }
    }
}
