/*
 * When the player is prepared, sets it to loop with both channels at zero volume, then starts
 * playback through the activity's videoView rather than the player itself.
 */
package com.example.relay_apk.ui;

import android.media.MediaPlayer;

/** 准备完成后静音循环播放视频。 */
public final class LoopingPreparedListener implements MediaPlayer.OnPreparedListener {
    public final ShareVideoActivity activity;
    public LoopingPreparedListener(ShareVideoActivity activity) { this.activity = activity; }
    @Override public final void onPrepared(MediaPlayer player) {
        ShareVideoActivity self = activity;
        player.setLooping(true);
        player.setVolume(0.0f, 0.0f);
        self.videoView.start();
    }
}
