/*
 * Reacts to a failed preview playback in ShareVideoActivity by showing a toast. Returning true
 * tells MediaPlayer the error is handled, so it does not go on to call the OnCompletionListener.
 */
package com.example.relay_apk.ui;

import android.media.MediaPlayer;

public final class PreviewErrorListener implements MediaPlayer.OnErrorListener {
    public final ShareVideoActivity video;

    public PreviewErrorListener(ShareVideoActivity video) {
        this.video = video;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        ShareVideoActivity shareVideoActivity = video;
        shareVideoActivity.showToast("\u9884\u89c8\u65e0\u6cd5\u64ad\u653e\uff0c\u8bf7\u8c03\u6574\u9009\u9879\u91cd\u65b0\u751f\u6210\u3002");
        return true;
    }
}
