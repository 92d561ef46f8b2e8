package app.workout;

/**
 * Tag of a voice-coach chat request that carries an indoor experience: the session and request it
 * was captured for, the experience JSON and when it was captured (elapsedRealtime).
 */
public final class IndoorChatContext {
    public final VoiceCoachSession scopeSource;
    public final SpeechRequest scope;
    public final String contextJson;
    public final long capturedAt;

    public IndoorChatContext(VoiceCoachSession scopeSource, SpeechRequest scope, String contextJson, long capturedAt) {
        this.scopeSource = scopeSource;
        this.scope = scope;
        this.contextJson = contextJson;
        this.capturedAt = capturedAt;
    }
}
