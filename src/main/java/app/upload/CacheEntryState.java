/*
 * Immutable record of one cache entry's expiry time in milliseconds plus its allowed and stale
 * flags; the constructor takes the expiry first.
 */
package app.upload;

public final class CacheEntryState {
    public final boolean allowed;
    public final boolean stale;
    public final long expiresAtMs;

    public CacheEntryState(long expiresAtMs, boolean allowed, boolean stale) {
        this.allowed = allowed;
        this.stale = stale;
        this.expiresAtMs = expiresAtMs;
    }
}
