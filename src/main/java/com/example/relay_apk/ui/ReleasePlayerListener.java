/*
 * Releases a MediaPlayer when its playback ends and clears slot 0 of the shared one-element array,
 * so holders of that array see no player.
 */
package com.example.relay_apk.ui;

import android.media.MediaPlayer;

public final class ReleasePlayerListener implements MediaPlayer.OnCompletionListener {
    public final MediaPlayer[] players;

    public ReleasePlayerListener(MediaPlayer[] mediaPlayerArr) {
        this.players = mediaPlayerArr;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
        this.players[0] = null;
    }
}
