/*
 * Tests a candidate according to its kind. Kind 0 casts it to SyncAck and every other kind casts
 * it to AckRequest. Either way, its client id, the owner id and the account key are looked up
 * through the context's authority store.
 */
package app.plan;

import android.content.Context;
import app.session.Account;
import app.upload.AckRequest;
import java.util.function.Predicate;

// Matches queue entries (kind 0) or acknowledgement requests (other kinds)
// whose client id the store resolves for this owner and account.
public final class MatchFilter
        implements Predicate<Object> {
    public final int kind;
    public final Account account;
    public final Context context;
    public final long ownerId;

    public MatchFilter(Account account, Context context, long ownerId, int kind) {
        this.kind = kind;
        this.account = account;
        this.context = context;
        this.ownerId = ownerId;
    }

    @Override
    public final boolean test(Object candidate) {
        // A candidate of the wrong type for the kind throws ClassCastException rather than
        // returning false.
        switch (kind) {
            case 0: {
                SyncAck target = (SyncAck) candidate;
                Account account = this.account;
                // A null account fails without touching the store; otherwise any non-null domain
                // counts as a match.
                return account != null && AgentStore.factAuthorityStore(this.context).domainFor(target.clientId, ownerId, account.key) != null;
            }
            default: {
                AckRequest request = (AckRequest) candidate;
                Account account = this.account;
                return account != null && AgentStore.factAuthorityStore(this.context).domainFor(request.clientId, ownerId, account.key) != null;
            }
        }
    }
}
