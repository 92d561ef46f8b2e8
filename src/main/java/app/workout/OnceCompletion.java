/*
 * Completion handler that acts at most once, turning a playback result into an error report on a
 * RouteDraft. complete takes the pending okhttp Call and the playback task under the lock, clears
 * both and sets done. Outside the lock, it removes itself from CoachSpeech.pendingRequests,
 * cancels the call and finishes the playback with the same error. Only errors are passed on; a
 * success produces no callback.
 */
package app.workout;

import app.intercom.RouteDraft;
import work.scheduler.TimedCallback;

public final class OnceCompletion implements ResultCallback2 {
        public final TimedCallback errorSource;
        public final RouteDraft callback;
        public okhttp3.Call pendingPlayback;
        public MediaPlaybackTask playback;
        public boolean done;

        public OnceCompletion(TimedCallback errorSource, RouteDraft callback) {
            this.errorSource = errorSource;
            this.callback = callback;
        }

        /**
         * True while complete has not run and the request state carries no error.
         */
        public synchronized boolean isPending() {
            return !done && errorSource.checkRequestState() == null;
        }

        @Override
        public void onSuccess() {
            complete(null);
        }

        @Override
        public void onError2(String error) {
            complete(error);
        }

        public void complete(String error) {
            okhttp3.Call pending;
            MediaPlaybackTask activePlayback;
            // The fields are swapped out while holding the lock, and cancel and finish then run
            // after it is released, so a second complete sees done and takes nothing.
            synchronized (this) {
                if (done) {
                    return;
                }
                done = true;
                pending = pendingPlayback;
                pendingPlayback = null;
                activePlayback = playback;
                playback = null;
            }
            CoachSpeech.pendingRequests.remove(this);
            if (pending != null) {
                pending.cancel();
            }
            if (activePlayback != null) {
                activePlayback.finish(error);
            }
            // As in MediaPlaybackTask, a non-null request state overrides the error given by the
            // caller.
            String completionError = errorSource.checkRequestState();
            if (completionError != null) {
                error = completionError;
            }
            // A success with no request-state error ends here without notifying the callback.
            if (error != null) {
                callback.onError2(error);
            }
        }
    }
