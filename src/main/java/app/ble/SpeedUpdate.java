/*
 * Immutable value holding a status code, an elapsed time in seconds and a distance in meters, with
 * equals, hashCode and toString over all three fields.
 */
package app.ble;

import app.relay.Utils;

public final class SpeedUpdate {
    public final long elapsedSeconds;
    public final long distanceMeters;
    public final int status;

    public SpeedUpdate(int status, long elapsedSeconds, long distanceMeters) {
        this.status = status;
        this.elapsedSeconds = elapsedSeconds;
        this.distanceMeters = distanceMeters;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SpeedUpdate)) {
            return false;
        }
        SpeedUpdate speedUpdate = (SpeedUpdate) other;
        return status == speedUpdate.status &&
                elapsedSeconds == speedUpdate.elapsedSeconds &&
                distanceMeters == speedUpdate.distanceMeters;
    }

    public final int hashCode() {
        return Long.hashCode(distanceMeters) +
                Utils.hashLong(Integer.hashCode(status) * 31, 31, elapsedSeconds);
    }

    public final String toString() {
        // The printed name is Update rather than SpeedUpdate, so log searches must use that text.
        return "Update(status=" + status +
                ", elapsedSeconds=" + elapsedSeconds +
                ", distanceMeters=" + distanceMeters + ")";
    }
}
