/*
 * An immutable record: the one constructor copies each of its eleven arguments into the matching
 * final field, so a change of state or error means building a new instance.
 */
package app.plan;

import java.time.LocalDate;

/**
 * A locally persisted plan action (accept 1, skip 2, reschedule 3) for one plan session, sent with
 * its client action id: state 1 pending, 2 succeeded.
 */
public final class BookingRecord {
    public final String sessionId;
    public final long expectedRevision;
    /**
     * The action code is taken as given; the constructor checks no range, so values other than 1,
     * 2 and 3 are kept unchanged.
     */
    public final int action;
    public final LocalDate scheduledDate;
    public final String clientActionId;
    public final String semanticKey;
    /**
     * The state code is likewise unchecked, and 1 and 2 are the only documented values.
     */
    public final int state;
    public final long sentAtMs;
    public final long suppressRetryUntilMs;
    public final String responseJson;
    public final String lastError;

    public BookingRecord(String sessionId, long expectedRevision, int action, LocalDate scheduledDate,
                         String clientActionId, String semanticKey, int state, long sentAtMs,
                         long suppressRetryUntilMs, String responseJson, String lastError) {
        this.sessionId = sessionId;
        this.expectedRevision = expectedRevision;
        this.action = action;
        this.scheduledDate = scheduledDate;
        this.clientActionId = clientActionId;
        this.semanticKey = semanticKey;
        this.state = state;
        this.sentAtMs = sentAtMs;
        this.suppressRetryUntilMs = suppressRetryUntilMs;
        this.responseJson = responseJson;
        this.lastError = lastError;
    }
}
