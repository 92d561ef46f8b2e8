/*
 * Wraps a MediaPlayer so that its end is handled exactly once. The first finish call marks it
 * released, removes it from CoachSpeech.activePlayers, releases the player and reports success or
 * an error to the listener. Later calls return at once.
 */
package app.workout;

import android.media.MediaPlayer;
import work.scheduler.TimedCallback;

public final class MediaPlaybackTask {
        public boolean released;
        public final MediaPlayer player = new MediaPlayer();
        public final ResultCallback2 listener;
        public final TimedCallback errorSource;

        public MediaPlaybackTask(ResultCallback2 listener, TimedCallback errorSource) {
            this.listener = listener;
            this.errorSource = errorSource;
        }

        /**
         * The synchronized method plus the released flag keep two threads that finish together
         * from releasing or reporting twice.
         */
        public synchronized void finish(String error) {
            if (released) {
                return;
            }
            released = true;
            CoachSpeech.activePlayers.remove(this);
            try {
                player.release();
            } catch (RuntimeException ignored) {
                // Release failures are ignored.
            }
            // A non-null request state replaces the caller's error, so finish(null) still reaches
            // onError2 in that case.
            String completionError = errorSource.checkRequestState();
            if (completionError != null) {
                error = completionError;
            }
            if (listener == null) {
                return;
            }
            if (error == null) {
                listener.onSuccess();
            } else {
                listener.onError2(error);
            }
        }
    }
