/*
 * Immutable value holding a crank revolution count, its event time and the time it was received,
 * with equality, hashing and text built from all three fields.
 */
package app.ble;

import app.relay.Utils;

public final class CrankAnchor {
    public final int eventTime;
    public final long receivedAt;
    public final int revolutions;

    public CrankAnchor(int revolutions, int eventTime, long receivedAt) {
        this.revolutions = revolutions;
        this.eventTime = eventTime;
        this.receivedAt = receivedAt;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CrankAnchor)) {
            return false;
        }
        CrankAnchor crankAnchor = (CrankAnchor) other;
        return revolutions == crankAnchor.revolutions &&
                eventTime == crankAnchor.eventTime &&
                receivedAt == crankAnchor.receivedAt;
    }

    public final int hashCode() {
        // Mixes the revolution and event-time hashes through Utils.hashInt with factor 31, then
        // adds the hash of receivedAt, so every field affects the result.
        return Long.hashCode(receivedAt) +
                Utils.hashInt(eventTime, Integer.hashCode(revolutions) * 31, 31);
    }

    public final String toString() {
        return "CrankAnchor(revolutions=" + revolutions +
                ", eventTime=" + eventTime +
                ", receivedAt=" + receivedAt + ")";
    }
}
