package app.device;

import app.ble.PendingGuard;
import com.qualerix.cxr.link.CXRLink;

/**
 * A one-shot snapshot of a HUD link taken when a reconnect is offered: the link, its epoch, the trip
 * and route shown, the account and client it was authorized for, the glasses token and the retry
 * state. The reconnect is honoured only while all of it still matches.
 */
public final class TokenSession {
    public final CXRLink link;
    public final long epoch;
    public final String tripId;
    public final String routeId;
    public final String userKey;
    public final long version;
    public final String accountId;
    public final String clientId;
    public final String cxrToken;
    public final PendingGuard guard;
    public final long createdAtElapsed;
    public boolean consumed;

    public TokenSession(CXRLink link, long epoch, String tripId, String routeId, String userKey, long version,
                        String accountId, String clientId, String cxrToken, PendingGuard guard, long createdAtElapsed) {
        this.link = link;
        this.epoch = epoch;
        this.tripId = tripId;
        this.routeId = routeId;
        this.userKey = userKey;
        this.version = version;
        this.accountId = accountId;
        this.clientId = clientId;
        this.cxrToken = cxrToken;
        this.guard = guard;
        this.createdAtElapsed = createdAtElapsed;
    }
}
