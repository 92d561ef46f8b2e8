/*
 * Self-reposting watchdog that checks the voice session every 200 ms. Mode 0 watches a TTS
 * request; any other mode watches a pending binding. Polling stops as soon as its target no longer
 * belongs to the session.
 */
package app.workout;

import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

public final class SpeechStateRunnable implements Runnable {
  public final void run() {
    switch (mode) {
      case 0: {
        TextToSpeech engine = (TextToSpeech) target;
        SpeechRequest request = item;
        VoiceCoachSession o = owner;
        // A run whose engine or request has been replaced does nothing and is not rescheduled.
        boolean current = o.tts == engine && o.ttsRequest == request;
        if (!current) return;
        // A request that is no longer current or active ends normally rather than as an error.
        if (!o.isSessionCurrent(request) || o.activeRequest != request) {
          o.stopTts();
          o.endSession(request);
          return;
        }
        // Reaching ttsDeadlineMillis while still polling counts as a playback error.
        if (SystemClock.elapsedRealtime() >= o.ttsDeadlineMillis) {
          o.stopTts();
          o.handlePlaybackError(request);
          return;
        }
        o.mainHandler.postDelayed(this, 200L);
        return;
      }
      default: {
        VoiceCoachSession o = owner;
        // Stops if the session has moved to another binding; disposes the session once the request
        // is stale.
        if (o.pendingBinding != target) return;
        if (!o.isSessionCurrent(item)) {
          o.disposeSession();
          return;
        }
        o.mainHandler.postDelayed(this, 200L);
        return;
      }
    }
  }
  public final Object target;
  public final VoiceCoachSession owner;
  public final int mode;
  public final SpeechRequest item;

  public SpeechStateRunnable(VoiceCoachSession o, Object target, SpeechRequest item, int mode) {
    this.mode=mode;
    owner=o;
    this.target=target;
    this.item=item;
  }
}
