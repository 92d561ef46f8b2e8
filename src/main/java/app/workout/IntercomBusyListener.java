package app.workout;

import app.intercom.AudioListener;

/** Finishes pending completions and playback tasks once the intercom is busy. */
public final class IntercomBusyListener implements AudioListener {
    /**
     * Only the change to busy acts. Becoming idle leaves pending completions and playback tasks
     * untouched.
     */
    @Override public final void onBusyChanged(boolean busy) {
        if (!busy) return;
        for (OnceCompletion completion : CoachSpeech.pendingRequests) {
            completion.complete("intercom_busy");
        }
        for (MediaPlaybackTask task : CoachSpeech.activePlayers) {
            task.finish("intercom_busy");
        }
    }
}
