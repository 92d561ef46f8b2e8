/*
 * Text-to-speech init listener that finishes setting up a VoiceCoach, then replays a message
 * queued while the engine was starting.
 */
package app.workout;

import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import kotlin.Pair;

public final class SpeechInitListener2 implements TextToSpeech.OnInitListener {
    public final long token;
    public final VoiceCoach engine;
    public final String locale;

    public SpeechInitListener2(long token, VoiceCoach engine, String locale) {
        this.token = token;
        this.engine = engine;
        this.locale = locale;
    }

    @Override
    public final void onInit(int status) {
        long token = this.token;
        VoiceCoach coach = this.engine;
        String locale = this.locale;
        // A listener from an older engine generation returns without touching the coach.
        if (token != coach.generation) {
            return;
        }
        // Status 0 is TextToSpeech.SUCCESS; any other value reports the engine as unavailable.
        if (status != 0) {
            coach.showVoiceUnavailable("tts_init_failed");
            return;
        }
        TextToSpeech tts = coach.tts;
        if (tts == null) {
            return;
        } else {
            try {
                // A label set by a queued message takes priority over the locale given at
                // construction.
                String pendingLabel = locale;
                if (coach.pendingLabel != null) {
                    pendingLabel = coach.pendingLabel;
                }
                if (!VoiceCoach.configureLanguage(tts, pendingLabel)) {
                    coach.showVoiceUnavailable("tts_language_unavailable");
                    return;
                }
                tts.setSpeechRate(1.08f);
                tts.setPitch(0.78f);
                coach.ttsReady = true;
                coach.lastVoiceError = null;
                Pair pending = coach.pendingMessage;
                if (pending != null) {
                    String text = (String) pending.getFirst();
                    long queuedAt = ((Number) pending.getSecond()).longValue();
                    String label = coach.pendingLabel;
                    // Both pending fields are cleared before speaking, so a queued message is
                    // taken once whether or not it is spoken.
                    coach.pendingMessage = null;
                    coach.pendingLabel = null;
                    // Queued at 10,000 ms and initialised at 14,000 ms gives 4,000, which is
                    // spoken; a gap of 5,001 or more, or a negative one, drops it.
                    long elapsedRealtime = SystemClock.elapsedRealtime() - queuedAt;
                    // Replays a message queued during start-up only if it is recent enough.
                    if (0L <= elapsedRealtime && elapsedRealtime < 5001L && coach.canSpeak()) {
                        coach.speakText(text, label, true, 1);
                    }
                }
            } catch (RuntimeException e) {
                coach.showVoiceUnavailable("tts_init_failed");
            }
        }
    }
}
