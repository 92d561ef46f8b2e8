/*
 * Judges a finished TTS utterance on the session's handler: it stops TTS, then either reports a
 * playback error or ends the session.
 */
package app.workout;

import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.util.Objects;

public final class UtteranceDoneRunnable implements Runnable {
  public final void run() {
    VoiceCoachSession o = listener.owner;
    TextToSpeech engine = tts;
    // Results from an engine or request the session has since replaced are ignored.
    if (!(o.tts == engine && o.ttsRequest == item)) return;
    // The engine's reported id must equal this utterance's id, and the session must still be
    // waiting for that id.
    if (!Objects.equals(requestId, utteranceId)
        || !Objects.equals(o.ttsUtteranceId, utteranceId)) return;
    boolean generationOk = o.isSessionCurrent(item) && o.activeRequest == item;
    boolean timingOk = SystemClock.elapsedRealtime() < o.ttsDeadlineMillis;
    o.stopTts();
    // Reports an error only while the request is still current and active and the utterance either
    // failed or finished after the deadline. For example, done before the deadline ends the
    // session, while done after it is an error.
    if (generationOk && (!stopped || !timingOk)) o.handlePlaybackError(item);
    else o.endSession(item);
  }
  public final SpeechProgressListener listener;
  public final TextToSpeech tts;
  public final SpeechRequest item;
  public final String requestId;
  public final String utteranceId;
  public final boolean stopped;

  public UtteranceDoneRunnable(
      SpeechProgressListener listener,
      TextToSpeech tts,
      SpeechRequest item,
      String requestId,
      String utteranceId,
      boolean stopped) {
    this.listener = listener;
    this.tts = tts;
    this.item = item;
    this.requestId = requestId;
    this.utteranceId = utteranceId;
    this.stopped = stopped;
  }
}
