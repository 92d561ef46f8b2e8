/*
 * Result listener that calls cancelPending on its VoiceCoach when the result is true and ignores
 * false.
 */
package app.workout;

public final class SpeechReadyListener implements ResultListener {
    public final VoiceCoach engine;

    public SpeechReadyListener(VoiceCoach engine) {
        this.engine = engine;
    }

    @Override
    public final void onResult(boolean ready) {
        if (ready) {
            this.engine.cancelPending();
        }
    }
}
