/*
 * Main-thread follow-up for a failed transcription. It clears the controller's pending call if
 * that call is still this one, then reports transcribe_net for kind 0 or transcribe_invalid for
 * any other kind.
 */
package app.workout;

import okhttp3.Call;

public final class TranscribeFailureTask implements Runnable {
  public final TranscribeCallback callback;
  public final Call call;
  public final SpeechRequest request;
  public final com.example.relay_apk.ui.RideProgressRenderer screen;
  public final int kind;

  public TranscribeFailureTask(TranscribeCallback callback, Call call, SpeechRequest request, com.example.relay_apk.ui.RideProgressRenderer screen, int kind) {
    this.kind = kind; this.callback = callback; this.call = call; this.request = request; this.screen = screen;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        TranscribeCallback outer=this.callback;
        VoiceCoachSession controller=outer.controller;
        // Comparing against this.call stops a stale failure from clearing a newer pending request.
        if (controller.pendingCall==this.call) controller.pendingCall=null;
        controller.reportError(this.request,this.screen,"transcribe_net");
        break;
      }
      default: {
        TranscribeCallback outer=this.callback;
        VoiceCoachSession controller=outer.controller;
        if (controller.pendingCall==this.call) controller.pendingCall=null;
        controller.reportError(this.request,this.screen,"transcribe_invalid");
        break;
      }
    }
  }
}
