/*
 * Runs on a handler after a chat request fails. It clears the session's pending call if that call
 * is still this one, then reports an error code chosen by kind: 0 gives empty_reply, 1 gives
 * parse, and any other value gives chat_net.
 */
package app.workout;

import okhttp3.Call;

public final class ChatFailureTask implements Runnable {
  public final RelayCallback callback;
  public final Call call;
  public final SpeechRequest request;
  public final com.example.relay_apk.ui.RideProgressRenderer screen;
  public final int kind;

  public ChatFailureTask(RelayCallback callback, Call call, SpeechRequest request, com.example.relay_apk.ui.RideProgressRenderer screen, int kind) {
    this.kind = kind; this.callback = callback; this.call = call; this.request = request; this.screen = screen;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        VoiceCoachSession controller=(VoiceCoachSession) this.callback.target;
        // Only a call that is still pending is cleared, so a newer request started since then
        // keeps its own pending call.
        if (controller.pendingCall==this.call) controller.pendingCall=null;
        controller.reportError(this.request,this.screen,"empty_reply");
        break;
      }
      case 1: {
        VoiceCoachSession controller=(VoiceCoachSession) this.callback.target;
        if (controller.pendingCall==this.call) controller.pendingCall=null;
        controller.reportError(this.request,this.screen,"parse");
        break;
      }
      default: {
        VoiceCoachSession controller=(VoiceCoachSession) this.callback.target;
        if (controller.pendingCall==this.call) controller.pendingCall=null;
        controller.reportError(this.request,this.screen,"chat_net");
        break;
      }
    }
  }
}
