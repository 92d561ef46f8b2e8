/*
 * TextToSpeech progress listener for one utterance; each finishing callback is posted to the
 * session's main handler as an UtteranceDoneRunnable, so the outcome is judged on that handler's
 * thread.
 */
package app.workout;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public final class SpeechProgressListener extends UtteranceProgressListener {
  public final VoiceCoachSession owner;
  public final TextToSpeech tts;
  public final SpeechRequest item;
  public final String utteranceId;

  public SpeechProgressListener(
      VoiceCoachSession o, TextToSpeech tts, SpeechRequest item, String id) {
    owner = o;
    this.tts = tts;
    this.item = item;
    utteranceId = id;
  }

  public final void onStart(String id) {}
  /**
   * Only onDone passes true for stopped; the stop and both error callbacks pass false.
   */
  public final void onDone(String id) { postResult(id, true); }
  public final void onStop(String id, boolean interrupted) {
    postResult(id, false);
  }
  public final void onError(String id) { postResult(id, false); }
  public final void onError(String id, int errorCode) { postResult(id, false); }

  public final void postResult(String id, boolean stopped) {
    VoiceCoachSession o = owner;
    // Passes both the engine's reported id and this listener's own id, so the runnable can ignore
    // other utterances.
    o.mainHandler.post(
        new UtteranceDoneRunnable(this, tts, item, utteranceId, id, stopped));
  }
}
