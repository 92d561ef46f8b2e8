/*
 * The result for one feature. Denials from reasonResult carry ttlMillis 0, and parsed grants carry
 * at most 60000.
 */
package app.entitlement;

public final class EntitlementResult {
    public final boolean allowed;
    public final String reason;
    public final long ttlMillis;

    public EntitlementResult(long ttlMillis, String reason, boolean allowed) {
        this.allowed = allowed;
        this.reason = reason;
        this.ttlMillis = ttlMillis;
    }
}
