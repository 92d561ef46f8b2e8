/*
 * Equality compares all three fields, so laps with the same number but different distances are not
 * equal. hashCode mixes the same three fields, which keeps it consistent with equals.
 */
package app.run.dao;

/**
 * A manually recorded lap: its number, active time and distance.
 */
public final class ManualLap {
    public final int lapNumber;
    public final long activeSeconds;
    public final double distanceMeters;
    
    public ManualLap(int lapNumber, long activeSeconds, double distanceMeters) {
        this.lapNumber       = lapNumber;
        this.activeSeconds   = activeSeconds;
        this.distanceMeters  = distanceMeters;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ManualLap)) {
            return false;
        }
        ManualLap other = (ManualLap) o;
        if (lapNumber != other.lapNumber) {
            return false;
        }
        if (activeSeconds != other.activeSeconds) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // This matches how Double.hashCode behaves.
        return Double.compare(distanceMeters, other.distanceMeters) == 0;
    }

    @Override
    public final int hashCode() {
        // Example: lap 1, 0 seconds and 0.0 meters gives (1*31+0)*31+0 = 961.
        int combined = (Integer.hashCode(lapNumber) * 31 + Long.hashCode(activeSeconds)) * 31;
        return Double.hashCode(distanceMeters) + combined;
    }

    @Override
    public final String toString() {
        return "ManualLap(n=" + lapNumber + ", activeSeconds=" + activeSeconds + ", distanceMeters=" + distanceMeters + ")";
    }
}
