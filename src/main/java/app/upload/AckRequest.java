package app.upload;

import org.json.JSONObject;

/**
 * One queued training completion: state 1 pending, 2 blocked. The queue code reads some values
 * under other names (id is the user id, clientId and executionId the execution id, digest the
 * payload hash, status the state, revision the next attempt time).
 */
public final class AckRequest {
    public final long userId;
    public final long id;
    public final String clientExecutionId;
    public final String clientId;
    public final String executionId;
    public final String clientRunId;
    public final String payloadHash;
    public final String digest;
    public final JSONObject payload;
    public final int state;
    public final int status;
    public final int attempts;
    public final long nextAttemptAtMs;
    public final long revision;
    public final String lastError;

    public AckRequest(long userId, String clientExecutionId, String clientRunId, String payloadHash, JSONObject payload,
                      int state, int attempts, long nextAttemptAtMs, String lastError) {
        this.userId = userId;
        this.id = userId;
        this.clientExecutionId = clientExecutionId;
        this.clientId = clientExecutionId;
        this.executionId = clientExecutionId;
        this.clientRunId = clientRunId;
        this.payloadHash = payloadHash;
        this.digest = payloadHash;
        this.payload = payload;
        this.state = state;
        this.status = state;
        this.attempts = attempts;
        this.nextAttemptAtMs = nextAttemptAtMs;
        this.revision = nextAttemptAtMs;
        this.lastError = lastError;
    }
}
