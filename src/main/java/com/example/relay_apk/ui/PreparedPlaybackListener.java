package com.example.relay_apk.ui;

import android.media.MediaPlayer;

/**
 * Starts the theme track once it is prepared, at the controller's current volume, unless the
 * player was replaced or released meanwhile (its generation moved on).
 */
public final class PreparedPlaybackListener implements MediaPlayer.OnPreparedListener {
    public final AudioCueController owner;
    public final int generation;

    public PreparedPlaybackListener(AudioCueController owner, int generation) {
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        AudioCueController self = owner;
        if (self.closed || self.playerGeneration != generation || self.mediaPlayer != player) return;
        try {
            player.setVolume(self.volume, self.volume);
            player.start();
        } catch (RuntimeException error) {
            self.failedResId = self.playerResId;
            self.releasePlayer();
        }
    }
}
