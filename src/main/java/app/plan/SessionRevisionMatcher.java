package app.plan;

import java.util.function.Predicate;

import app.plan.SyncAck;
import app.upload.AckRequest;

/**
 * Matches an entry with the given id and status 1 whose revision is at most the cutoff and that
 * also passes the wrapped predicate; {@code kind} selects the entry type.
 */
public final class SessionRevisionMatcher implements Predicate {
    public final int kind;
    public final long id;
    public final long revision;
    public final Predicate predicate;

    public SessionRevisionMatcher(long id, long revision, Predicate predicate, int kind) {
        this.kind = kind;
        this.id = id;
        this.revision = revision;
        this.predicate = predicate;
    }

    @Override
    public final boolean test(Object o) {
        // Only kind 0 reads AckRequest; every other kind reads SyncAck, and an object of the wrong
        // type throws ClassCastException.
        switch (kind) {
            case 0:
                {
                    AckRequest request = (AckRequest) o;
                    // The wrapped predicate runs only after the id, status and revision checks
                    // pass.
                    return request.id == id && request.status == 1
                            && request.revision <= revision && predicate.test(request);
                }
            default:
                {
                    SyncAck ack = (SyncAck) o;
                    return ack.id == id && ack.status == 1
                            && ack.revision <= revision && predicate.test(ack);
                }
        }
    }
}
