/*
 * Android RecognitionListener for one recognizer and one SpeechRequest, and it handles only errors
 * and final results. Every handled path ends by destroying this recognizer. A session that is no
 * longer current is ended instead of being reported. Results for the current session send the top
 * transcript on through sendTranscript.
 */
package app.workout;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import com.example.relay_apk.ui.RideProgressRenderer;

/* ======================== RecognitionListener ======================== */
public final class VoiceRecognitionListener implements RecognitionListener {
  public final VoiceCoachSession controller;
  public final SpeechRecognizer recognizer;
  public final SpeechRequest request;
  public final RideProgressRenderer screen;
  public final RunStartParams settings;

  public VoiceRecognitionListener(VoiceCoachSession controller,
                                  SpeechRecognizer recognizer,
                                  SpeechRequest request,
                                  RideProgressRenderer screen,
                                  RunStartParams settings) {
    this.controller = controller;
    this.recognizer = recognizer;
    this.request = request;
    this.screen = screen;
    this.settings = settings;
  }

  @Override
  public void onReadyForSpeech(Bundle p) {}

  @Override
  public void onBeginningOfSpeech() {}

  @Override
  public void onRmsChanged(float v) {}

  @Override
  public void onBufferReceived(byte[] b) {}

  @Override
  public void onEndOfSpeech() {}

  @Override
  public void onError(int error) {
    // A recognizer that the controller has already replaced is only cleaned up and never reported.
    if (controller.speechRecognizer != recognizer) {
      if (!controller.isSessionCurrent(request)) controller.endSession(request);
      controller.destroyRecognizer(recognizer);
      return;
    }
    SpeechSessionState store = controller.sessionStore;
    int phase;
    // Phase is read under the store's lock, because SpeechSessionState's methods synchronize on
    // the same object.
    synchronized (store) {
      phase = store.phase;
    }
    // Errors are reported only while the current session is in phase 2. For example, error 7
    // becomes asr:7.
    if (phase == 2 && controller.isSessionCurrent(request)) {
      controller.reportError(
          request,
          screen,
          "asr:".concat(String.valueOf(error)));
      controller.destroyRecognizer(recognizer);
      return;
    }
    if (!controller.isSessionCurrent(request)) controller.endSession(request);
    controller.destroyRecognizer(recognizer);
  }

  @Override
  public void onResults(Bundle results) {
    if (!controller.isSessionCurrent(request)) {
      controller.endSession(request);
      controller.destroyRecognizer(recognizer);
      return;
    }
    ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    if (list == null || list.isEmpty()) {
      controller.reportError(request, screen, "no_transcript");
      controller.destroyRecognizer(recognizer);
      return;
    }
    // Only the first hypothesis is used, and the recognizer is destroyed after the transcript has
    // been sent on.
    VoiceCoachSession.sendTranscript(controller, list.get(0), settings, request, screen);
    controller.destroyRecognizer(recognizer);
  }

  @Override
  public void onPartialResults(Bundle p) {}

  @Override
  public void onEvent(int t, Bundle p) {}
}
