/*
 * Immutable result pairing a list of connect attempts with a count of skipped peripherals,
 * compared, hashed and printed by both fields.
 */
package app.ble;

import java.util.List;

public final class Schedule {
    public final int skippedPeripherals;
    public final List<ConnectAttempt> attempts;

    public Schedule(List<ConnectAttempt> attempts, int skippedPeripherals) {
        this.attempts = attempts;
        this.skippedPeripherals = skippedPeripherals;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Schedule)) {
            return false;
        }
        Schedule schedule = (Schedule) other;
        // List equality is element by element in order, so the same attempts in another order make
        // two schedules unequal; attempts must be non-null.
        return this.attempts.equals(schedule.attempts) &&
                skippedPeripherals == schedule.skippedPeripherals;
    }

    public final int hashCode() {
        return skippedPeripherals + attempts.hashCode() * 31;
    }

    public final String toString() {
        return "Schedule(attempts=" + attempts + ", skippedPeripherals=" +
                skippedPeripherals + ")";
    }
}
