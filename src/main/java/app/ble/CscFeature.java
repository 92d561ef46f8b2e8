package app.ble;

/**
 * Wraps the raw CSC Feature bits. Equality and hashing use the bits alone.
 */
public final class CscFeature {
    public final int rawBits;

    public CscFeature(int rawBits) {
        this.rawBits = rawBits;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CscFeature)) {
            return false;
        }
        return rawBits == ((CscFeature) other).rawBits;
    }

    public final int hashCode() {
        return Integer.hashCode(rawBits);
    }

    public final String toString() {
        return "CscFeature(rawBits=" + rawBits + ")";
    }
}
