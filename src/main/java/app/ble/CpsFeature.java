package app.ble;

/**
 * Wrapper around the raw feature bits. Equality and hash depend only on rawBits.
 */
public final class CpsFeature {
    public final long rawBits;

    public CpsFeature(long rawBits) {
        this.rawBits = rawBits;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return !(other instanceof CpsFeature) ? false : this.rawBits == ((CpsFeature) other).rawBits;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.rawBits);
    }

    @Override
    public String toString() {
        return "CpsFeature(rawBits=" + this.rawBits + ")";
    }
}
