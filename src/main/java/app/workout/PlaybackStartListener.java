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
        // The stopped check and the following start run under the task's monitor.
        synchronized (task) {
            if (!task.stopped) {
                String next = task.queue.next();
                // A queued item takes precedence; the prepared player starts only when the queue
                // returns null.
                if (next != null) {
                    task.play(next);
                } else {
                    task.player.start();
                }
            }
        }
    }
}
