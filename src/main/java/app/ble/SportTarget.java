/*
 * Immutable sport target that holds a status code, elapsed seconds and distance in meters. It has
 * a static copy helper plus field-wise equality, hashing and text form.
 */
package app.ble;

import app.relay.Utils;
import app.text.StringFormat;

public final class SportTarget {
    public final int distanceMeters;
    public final int elapsedSeconds;
    public final int status;

    /**
     * Parameter order is status, elapsed seconds, distance. There are no range checks, so negative
     * values are kept as given.
     */
    public SportTarget(int status, int elapsedSeconds, int distanceMeters) {
        this.status = status;
        this.elapsedSeconds = elapsedSeconds;
        this.distanceMeters = distanceMeters;
    }

    // Copy of the target with only the status replaced.
    public static SportTarget withStatus(SportTarget target, int status) {
        int elapsedSeconds = target.elapsedSeconds;
        int distanceMeters = target.distanceMeters;
        return new SportTarget(status, elapsedSeconds, distanceMeters);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SportTarget)) {
            return false;
        }
        SportTarget sportTarget = (SportTarget) other;
        return this.status == sportTarget.status && this.elapsedSeconds == sportTarget.elapsedSeconds && this.distanceMeters == sportTarget.distanceMeters;
    }

    @Override
    public final int hashCode() {
        // Hashes the three fields that equals compares: the status hash times 31 seeds
        // Utils.hashInt with the elapsed seconds, and the distance hash is added last.
        return Integer.hashCode(this.distanceMeters) + ((Utils.hashInt(this.elapsedSeconds, Integer.hashCode(this.status) * 31, 31)));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SportTarget(status=");
        sb.append(this.status);
        sb.append(", elapsedSeconds=");
        sb.append(this.elapsedSeconds);
        sb.append(", distanceMeters=");
        // StringFormat.format appends the distance and the closing parenthesis and returns the
        // finished text.
        return StringFormat.format(sb, this.distanceMeters, ")");
    }
}
