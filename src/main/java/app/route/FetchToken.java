/*
 * Holds an account id, token and version, and checks whether a caller's values still match them.
 * The two-argument constructor leaves version at zero, so isValid is false for such a token until
 * version is assigned a positive value.
 */
package app.route;

import java.util.Objects;

public final class FetchToken {
    public long version;
    public final String accountId;
    public final String token;

    public FetchToken(String accountId, long version, String token) {
        this.version = version;
        this.accountId = accountId;
        this.token = token;
    }

    public FetchToken(String accountId, String token) {
        this.accountId = accountId;
        this.token = token;
    }

    public synchronized boolean isValid(String accountId, long version, String token) {
        return version > 0 && version == this.version && matchesKeys(accountId, token);
    }

    public boolean matchesKeys(String accountId, String token) {
        // A null or blank stored token never matches, and neither does a null stored account id.
        // The token comparison is exact and does not trim the caller's value.
        return this.accountId != null && this.token != null && !this.token.trim().isEmpty() && this.accountId.equals(accountId) && Objects.equals(this.token, token);
    }
}
