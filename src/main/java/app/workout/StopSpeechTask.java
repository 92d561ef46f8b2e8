/*
 * Runnable that stops a VoiceCoach's text-to-speech only while the coach still has the generation,
 * engine and speech count captured when the task was made, so a stop meant for an earlier
 * utterance leaves a newer one playing. Mode 0 also requires the utterance to be interruptible;
 * any other mode stops regardless and clears the flag.
 */
package app.workout;

import android.speech.tts.TextToSpeech;

public final class StopSpeechTask implements Runnable {
    public final int mode;
    public final VoiceCoach owner;
    public final long token;
    public final TextToSpeech speech;
    public final long stamp;

    public StopSpeechTask(VoiceCoach coach, long token, TextToSpeech speech, long stamp, int mode) {
        this.mode = mode;
        this.owner = coach;
        this.token = token;
        this.speech = speech;
        this.stamp = stamp;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                VoiceCoach coach = this.owner;
                long generation = this.token;
                TextToSpeech tts = this.speech;
                long speechCount = this.stamp;
                // Locking on the coach makes the checks and the stop one step against other code
                // synchronized on the same coach.
                synchronized (coach) {
                    // Only stops the same engine while its utterance is still interruptible.
                    if (generation == coach.generation && tts != null && coach.tts == tts
                            && speechCount == coach.speechCount && coach.interruptible) {
                        coach.interruptible = false;
                        try {
                            // Exceptions from stop are swallowed; interruptible was already
                            // cleared before the call.
                            tts.stop();
                        } catch (RuntimeException e) {
                            /* ignored */
                        }
                    }
                }
                return;
            default:
                VoiceCoach current = this.owner;
                long currentGeneration = this.token;
                TextToSpeech currentTts = this.speech;
                long currentCount = this.stamp;
                synchronized (current) {
                    // Unlike mode 0, a null engine still matches when the coach's engine is also
                    // null, and then only interruptible is cleared.
                    if (currentGeneration == current.generation && current.tts == currentTts
                            && currentCount == current.speechCount) {
                        current.interruptible = false;
                        if (currentTts != null) {
                            try {
                                currentTts.stop();
                            } catch (RuntimeException e) {
                                /* ignored */
                            }
                        }
                    }
                }
                return;
        }
    }
}
