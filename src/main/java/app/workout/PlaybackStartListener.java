package app.workout;

import android.media.MediaPlayer;

/** Continues playback once the player is prepared, unless playback was stopped. */
public final class PlaybackStartListener implements MediaPlayer.OnPreparedListener {
    public final MediaPlaybackTask audioPlayer;

    public PlaybackStartListener(MediaPlaybackTask audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        MediaPlaybackTask task = audioPlayer;
        // The released check and the following start run under the task's monitor.
        synchronized (task) {
            // A task already finished (released) has no player left to start.
            if (!task.released) {
                task.player.start();
            }
        }
    }
}
