/*
 * Calls finish(null) on its owning MediaPlaybackTask when the MediaPlayer reports that playback
 * has completed.
 */
package app.workout;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener2 implements MediaPlayer.OnCompletionListener {
    public final MediaPlaybackTask owner;
    public PlaybackCompletionListener2(MediaPlaybackTask owner) { this.owner = owner; }
    @Override public final void onCompletion(MediaPlayer mp) { owner.finish(null); }
}
