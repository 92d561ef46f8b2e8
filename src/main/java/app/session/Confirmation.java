/*
 * Immutable confirmation identity and issue time.
 */
package app.session;

/** Confirmation identity with a non-negative time. */
public final class Confirmation {
    public final String identity; public final long issuedAt;
    public Confirmation(String identity, long issuedAt) {
        // An empty identity is refused just like null, while an issuedAt of exactly zero is
        // accepted.
        if (identity == null || identity.isEmpty() || issuedAt < 0)
            throw new IllegalArgumentException("confirmation identity required");
        this.identity = identity; this.issuedAt = issuedAt;
    }
}
