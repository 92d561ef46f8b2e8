/*
 * A cache entry holding the account that received a grant and its expiry on the elapsedRealtime
 * clock.
 */
package app.entitlement;

import app.session.Account;

public final class CachedEntitlement {
    public final Account account;
    public final long expiresAt;

    public CachedEntitlement(long expiresAt, Account account) {
        this.account = account;
        this.expiresAt = expiresAt;
    }
}
