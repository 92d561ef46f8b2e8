/*
 * Runnable that stops speech output: kind 0 stops the TextToSpeech engine if one exists and
 * ignores any RuntimeException it throws, while every other kind calls the player's stopPlayback.
 */
package app.workout;

import android.speech.tts.TextToSpeech;

public final class SpeechStopTask implements Runnable {
    public final int kind;
    public final CueAudioPlayer speechEngine;

    public SpeechStopTask(CueAudioPlayer speechEngine, int kind) {
        this.speechEngine = speechEngine;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CueAudioPlayer tts = this.speechEngine;
                try {
                    TextToSpeech obj = tts.tts;
                    if (obj != null) {
                        obj.stop();
                    }
                } catch (RuntimeException e) {
                }
                return;
            default:
                this.speechEngine.stopPlayback();
                return;
        }
    }
}
