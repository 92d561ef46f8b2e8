/*
 * Relays a text-to-speech engine's init status to a handler as a posted task, together with an
 * utterance and context objects whose types depend on kind.
 */
package app.workout;

import android.os.Handler;
import android.speech.tts.TextToSpeech;
import app.dispatch.RelayTask;
import app.route.NavigationBackgroundTask;

public final class SpeechInitListener implements TextToSpeech.OnInitListener {
    /**
     * Kind 0 expects target to be a Handler, payload a CueAudioPlayer and extra an AuthorityToken.
     * Any other kind expects target to be a VoiceCoachSession, payload a TextToSpeech array and
     * extra a SpeechRequest. A mismatch fails with ClassCastException in onInit, and posting moves
     * the follow-up work out of the engine's callback onto the handler's thread.
     */
    public final int kind;
    public final String utterance;

    public final Object extra;
    public final Object payload;

    public final Object target;

    @Override
    public final void onInit(int status) {
        // Kind 0 posts a RelayTask with the init status to the given handler. Any other kind posts
        // a NavigationBackgroundTask (kind 3) to the session's main handler.
        switch (kind) {
            case 0:
                CueAudioPlayer player = (CueAudioPlayer) this.payload;
                AuthorityToken token = (AuthorityToken) this.extra;
                Handler handler = (Handler) this.target;
                String text = this.utterance;
                handler.post(new RelayTask(player, status, token, text));
                return;
            default:
                VoiceCoachSession session = (VoiceCoachSession) this.target;
                NavigationBackgroundTask engine = new NavigationBackgroundTask(session, (TextToSpeech[]) this.payload, (SpeechRequest) this.extra, this.utterance, status);
                session.mainHandler.post(engine);
        }
    }

    /**
     * Argument order differs from field order: target, payload, extra, utterance, then kind.
     */
    public SpeechInitListener(Object target, Object payload, Object extra, String utterance, int i) {
        this.kind = i;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.utterance = utterance;
    }
}
