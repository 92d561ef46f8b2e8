package app.plan;

import org.json.JSONObject;

/** One queued post-run feedback entry: state 1 pending, 2 blocked. */
public final class SyncAck {
    public final long userId;
    public final String clientId;
    public final String runId;
    public final String digest;
    public final JSONObject payload;
    public final int state;
    public final int attempts;
    public final long retryAt;
    public final String lastError;
    /** The names the queue matchers read: id is the user id, status the state, revision the retry time. */
    public final long id;
    public final int status;
    public final long revision;

    public SyncAck(long userId, String clientId, String runId, String digest, JSONObject payload,
                   int state, int attempts, long retryAt, String lastError) {
        this.userId = userId;
        this.clientId = clientId;
        this.runId = runId;
        this.digest = digest;
        this.payload = payload;
        this.state = state;
        this.attempts = attempts;
        this.retryAt = retryAt;
        this.lastError = lastError;
        this.id = userId;
        this.status = state;
        this.revision = retryAt;
    }

    public boolean isReadyAt(long nowMs) {
        return state == 1 && retryAt <= nowMs;
    }
}
