/*
 * Immutable value holding a wheel revolution count as a long, its event time and the time it was
 * received, with equality, hashing and text over all three fields.
 */
package app.ble;

import app.relay.Utils;

public final class WheelAnchor {
    public final int eventTime;
    public final long receivedAt;
    public final long revolutions;

    /**
     * Takes event time first and revolutions second, the reverse of CrankAnchor, so argument order
     * must be checked at each call site.
     */
    public WheelAnchor(int eventTime, long revolutions, long receivedAt) {
        this.revolutions = revolutions;
        this.eventTime = eventTime;
        this.receivedAt = receivedAt;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WheelAnchor)) {
            return false;
        }
        WheelAnchor wheelAnchor = (WheelAnchor) other;
        return revolutions == wheelAnchor.revolutions &&
                eventTime == wheelAnchor.eventTime &&
                receivedAt == wheelAnchor.receivedAt;
    }

    public final int hashCode() {
        return Long.hashCode(receivedAt) +
                Utils.hashInt(eventTime, Long.hashCode(revolutions) * 31, 31);
    }

    public final String toString() {
        return "WheelAnchor(revolutions=" + revolutions +
                ", eventTime=" + eventTime +
                ", receivedAt=" + receivedAt + ")";
    }
}
