package app.ble;

/**
 * Wrapper around the raw feature bits. Equality and hash depend only on bits.
 */
public final class CpsFeature {
    public final long bits;

    public CpsFeature(long bits) {
        this.bits = bits;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return !(other instanceof CpsFeature) ? false : this.bits == ((CpsFeature) other).bits;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.bits);
    }

    @Override
    public String toString() {
        return "CpsFeature(bits=" + this.bits + ")";
    }
}
