/*
 * Represents one heart-rate policy and validates it from JSON. parse checks the exact key set and
 * reads each field as an integral JSON number. It then enforces the schema, the range, the source
 * and the timestamp rules before building an instance. conservativeDefault builds an instance
 * without JSON. toJson writes back the same five keys parse expects, so an encoded policy can be
 * parsed again while still inside its time window. The source string decides behaviour:
 * isTrustedSource accepts two values, isUsable also accepts "age_estimate", and parse also accepts
 * "conservative_default", which isUsable rejects.
 */
package app.workout;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public final class HeartRatePolicy {
    /**
     * The exact key set a policy object must have; parse compares with equals, so both a missing
     * key and an extra key are rejected.
     */
    public static final Set<String> expectedKeys;
    private static final int SCHEMA_VERSION_V1 = 1;
    private static final int MIN_MAX_HR_BPM = 120;
    private static final int MAX_MAX_HR_BPM = 230;
    private static final int DEFAULT_MAX_HR_BPM = 180;
    /**
     * Upper bound on expiresAtMs minus issuedAtMs: 604,800,000 ms is seven days.
     */
    private static final long MAX_POLICY_TTL_MS = 604_800_000L;
    /**
     * Lifetime used by conservativeDefault: 86,400,000 ms is one day.
     */
    private static final long DEFAULT_POLICY_TTL_MS = 86_400_000L;
    /**
     * How far issuedAtMs may lie ahead of nowMs: 60,000 ms is one minute.
     */
    private static final long MAX_FUTURE_SKEW_MS = 60_000L;

    public final int schemaVersion;
    public final int maxHrBpm;
    public final String source;
    public final long issuedAtMs;
    public final long expiresAtMs;

    static {
        // Builds an unmodifiable set; a null or repeated name fails class initialisation.
        String[] keys = {"schema_version", "max_hr_bpm", "source", "issued_at_ms", "expires_at_ms"};
        HashSet<String> set = new HashSet<String>(5);
        for (String key : keys) {
            Objects.requireNonNull(key);
            if (!set.add(key)) {
                throw new IllegalArgumentException("duplicate element: " + key);
            }
        }
        expectedKeys = Collections.unmodifiableSet(set);
    }

    /**
     * Stores the values as given with no checks; only parse validates them.
     */
    public HeartRatePolicy(int schemaVersion, long issuedAtMs, long expiresAtMs, String source, int maxHrBpm) {
        this.schemaVersion = schemaVersion;
        this.maxHrBpm = maxHrBpm;
        this.source = source;
        this.issuedAtMs = issuedAtMs;
        this.expiresAtMs = expiresAtMs;
    }

    public static boolean isTrustedSource(String source) {
        return "user_explicit".equals(source) || "garmin_profile".equals(source);
    }

    /** Zones drawn from the max heart rate are shown only for a trusted source. */
    public static boolean isZoneBased(String source) {
        return isTrustedSource(source);
    }

    public boolean hasTrustedSource() {
        return isTrustedSource(source);
    }

    /**
     * Accepts the isTrustedSource values plus "age_estimate"; "conservative_default" is not
     * usable, and HeartRatePolicyStore forgets an owner whose policy has that source.
     */
    public boolean isUsable() {
        return "user_explicit".equals(source) || "garmin_profile".equals(source)
            || "age_estimate".equals(source);
    }

    public static HeartRatePolicy conservativeDefault(long nowMs) {
        // Clamps nowMs to at least 1 so issuedAtMs is positive; for example, nowMs 0 gives
        // issuedAtMs 1 and expiresAtMs 86,400,001.
        long issuedAtMs = Math.max(1L, nowMs);
        long expiresAtMs;
        try {
            // addExact throws on overflow, so a huge nowMs makes the expiry saturate at
            // Long.MAX_VALUE instead of wrapping negative.
            expiresAtMs = Math.addExact(issuedAtMs, DEFAULT_POLICY_TTL_MS);
        } catch (ArithmeticException ignored) {
            expiresAtMs = Long.MAX_VALUE;
        }
        return new HeartRatePolicy(SCHEMA_VERSION_V1, issuedAtMs, expiresAtMs, "conservative_default", DEFAULT_MAX_HR_BPM);
    }

    public static HeartRatePolicy parse(long nowMs, JSONObject node) {
        if (nowMs <= 0L) throw new IllegalArgumentException("nowMs must be positive");
        Set<String> observed = new HashSet<String>();
        // Collects the object's key names so they can be compared as a set with expectedKeys.
        for (Iterator<String> keys = node.keys(); keys.hasNext(); ) observed.add(keys.next());
        if (!observed.equals(expectedKeys))
            throw new IllegalArgumentException("heart_rate_policy keys mismatch");

        int schemaVersion = readInt("schema_version", node);
        int maxHrBpm = readInt("max_hr_bpm", node);
        // A JSON null or a number fails the instanceof check, so source must be a literal string.
        Object rawSource = node.opt("source");
        if (!(rawSource instanceof String)) throw new IllegalArgumentException("heart_rate_policy source must be a string");
        String source = (String) rawSource;
        long issuedAtMs = readLong("issued_at_ms", node);
        long expiresAtMs = readLong("expires_at_ms", node);

        if (schemaVersion != SCHEMA_VERSION_V1)
            throw new IllegalArgumentException("unsupported heart_rate_policy schema");
        if (maxHrBpm < MIN_MAX_HR_BPM || maxHrBpm > MAX_MAX_HR_BPM)
            throw new IllegalArgumentException("heart_rate_policy max_hr_bpm out of range");
        if (!"user_explicit".equals(source) && !"garmin_profile".equals(source)
            && !"age_estimate".equals(source) && !"conservative_default".equals(source))
            throw new IllegalArgumentException("unknown heart_rate_policy source");
        // Worked case: nowMs 1,000,000, issued 1,000,000 and expires 87,400,000 passes, because
        // the span 86,400,000 is within seven days, issued is not more than 60,000 ahead and now
        // is before expiry. Any nowMs at or past expiresAtMs is rejected.
        if (issuedAtMs < 0L || expiresAtMs <= issuedAtMs || expiresAtMs - issuedAtMs > MAX_POLICY_TTL_MS
            || issuedAtMs > nowMs + MAX_FUTURE_SKEW_MS || nowMs >= expiresAtMs)
            throw new IllegalArgumentException("heart_rate_policy timestamps invalid");

        return new HeartRatePolicy(schemaVersion, issuedAtMs, expiresAtMs, source, maxHrBpm);
    }

    /**
     * Reads through readLong, so non-integral values are rejected; a value outside int range
     * throws instead of being truncated by the cast.
     */
    public static int readInt(String key, JSONObject node) {
        long value = readLong(key, node);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
            throw new IllegalArgumentException(key + " is outside int range");
        return (int) value;
    }

    /**
     * Only boxed integral types pass; a Double or a String throws even when it holds a whole
     * number.
     */
    public static long readLong(String key, JSONObject node) {
        Object value = node.opt(key);
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long)
            return ((Number) value).longValue();
        throw new IllegalArgumentException(key + " must be an integer");
    }

    /**
     * put can declare JSONException, which is rethrown unchecked so callers need not handle it.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject()
                .put("schema_version", schemaVersion)
                .put("max_hr_bpm", maxHrBpm)
                .put("source", source)
                .put("issued_at_ms", issuedAtMs)
                .put("expires_at_ms", expiresAtMs);
        } catch (Exception ex) {
            throw new IllegalStateException("failed to encode heart-rate policy", ex);
        }
    }

    /**
     * Returns 0 for any source isTrustedSource rejects; otherwise it passes the raw reading and
     * maxHrBpm to HeartRateTracker.zoneOf.
     */
    public int adjustedValue(int rawHrBpm) {
        return hasTrustedSource() ? HeartRateTracker.zoneOf(rawHrBpm, maxHrBpm) : 0;
    }

    public String getSource() {
        return source;
    }

    public int getMaxHrBpm() {
        return maxHrBpm;
    }
}
