/*
 * Immutable value that holds one measurement's flags, instantaneous watts, power scope and raw
 * length, with field-by-field equality and hashing.
 */
package app.ble;

public final class CpsMeasurement {
    public final int flags;
    public final int instantaneousWatts;
    public final PowerScope powerScope;
    public final int rawLength;

    public CpsMeasurement(int flags, int instantaneousWatts, PowerScope powerScope, int rawLength) {
        this.flags = flags;
        this.instantaneousWatts = instantaneousWatts;
        this.powerScope = powerScope;
        this.rawLength = rawLength;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CpsMeasurement)) {
            return false;
        }
        var otherMeasurement = (CpsMeasurement) other;
        // PowerScope is compared by reference, which is correct for enum constants; every other
        // field is a plain int.
        return this.flags == otherMeasurement.flags &&
                this.instantaneousWatts == otherMeasurement.instantaneousWatts &&
                this.powerScope == otherMeasurement.powerScope &&
                this.rawLength == otherMeasurement.rawLength;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiply-by-31 chain, e.g. flags 1 and 200 W give
        // 31*1+200 = 231 before the scope is mixed in; a null powerScope throws
        // NullPointerException here.
        var result = Integer.hashCode(this.flags);
        result = 31 * result + Integer.hashCode(this.instantaneousWatts);
        result = 31 * result + this.powerScope.hashCode();
        return 31 * result + Integer.hashCode(this.rawLength);
    }

    @Override
    public String toString() {
        return "CpsMeasurement(flags=" + this.flags +
                ", instantaneousWatts=" + this.instantaneousWatts +
                ", powerScope=" + this.powerScope +
                ", rawLength=" + this.rawLength + ")";
    }
}
