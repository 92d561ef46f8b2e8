/*
 * Immutable wrapper around a single integer of feature flags, compared, hashed and printed by that
 * integer alone.
 */
package app.ble;

public final class CscFeature {
    /**
     * Stored unchanged from the constructor; no bit is interpreted in this class.
     */
    public final int flags;

    public CscFeature(int flags) {
        this.flags = flags;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CscFeature)) {
            return false;
        }
        return flags == ((CscFeature) other).flags;
    }

    public final int hashCode() {
        return Integer.hashCode(flags);
    }

    public final String toString() {
        return "CscFeature(flags=" + flags + ")";
    }
}
