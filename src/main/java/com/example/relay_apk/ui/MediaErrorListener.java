/*
 * On a playback error, records the resource index the player was created for and releases the
 * player. This happens only if the failing player is still the controller's current one, so errors
 * from replaced players change nothing. Returning true marks the error handled, so MediaPlayer
 * does not go on to call its completion listener.
 */
package com.example.relay_apk.ui;

import android.media.MediaPlayer;

/** 当前播放器出错时记录出错项并释放播放器。 */
public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    public final AudioCueController owner;
    public final int pendingIndex;
    public MediaErrorListener(AudioCueController owner, int pendingIndex) {
        this.owner = owner;
        this.pendingIndex = pendingIndex;
    }
    @Override public final boolean onError(MediaPlayer mp, int what, int extra) {
        AudioCueController self = owner;
        int pending = pendingIndex;
        if (self.mediaPlayer == mp) {
            self.failedResId = pending;
            self.releasePlayer();
        }
        return true;
    }
}
