/*
 * Immutable value holding seven flags for the sport HUD. equals and hashCode both use all seven
 * flags, so equal instances always hash alike; toString prints each flag by name.
 */
package app.device;

import app.relay.Utils;

public final class SportHudFields {
    public final boolean distance;
    public final boolean time;
    public final boolean heart;
    public final boolean remaining;
    public final boolean speed;
    public final boolean coach;
    public final boolean unitsKm;

    public SportHudFields(boolean distance, boolean time, boolean heart, boolean remaining,
                   boolean speed, boolean coach, boolean unitsKm) {
        this.distance = distance;
        this.time = time;
        this.heart = heart;
        this.remaining = remaining;
        this.speed = speed;
        this.coach = coach;
        this.unitsKm = unitsKm;
    }

    public final boolean getHeart() {
        return heart;
    }

    public final boolean getUnitsKm() {
        return unitsKm;
    }

    @Override
    public final boolean equals(Object o) {
        // The fields are compared in declaration order, and the first mismatch returns false.
        if (this == o) {
            return true;
        }
        if (!(o instanceof SportHudFields)) {
            return false;
        }
        SportHudFields other = (SportHudFields) o;
        if (distance != other.distance) {
            return false;
        }
        if (time != other.time) {
            return false;
        }
        if (heart != other.heart) {
            return false;
        }
        if (remaining != other.remaining) {
            return false;
        }
        if (speed != other.speed) {
            return false;
        }
        if (coach != other.coach) {
            return false;
        }
        return unitsKm == other.unitsKm;
    }

    @Override
    public final int hashCode() {
        // Starts from distance's hash times 31, then folds time, heart, remaining, speed and coach
        // in that order through Utils.hashBoolean with 31. Reordering the calls changes the hash
        // values.
        int result = Utils.hashBoolean(Utils.hashBoolean(Utils.hashBoolean(Utils.hashBoolean(Utils.hashBoolean(
                Boolean.hashCode(distance) * 31, 31, time), 31, heart), 31, remaining), 31, speed), 31, coach);
        // UnitsKm is added last, without a multiplier.
        return Boolean.hashCode(unitsKm) + result;
    }

    @Override
    public final String toString() {
        return "SportHudFields(distance=" + distance + ", time=" + time + ", heart=" + heart + ", remaining="
                + remaining + ", speed=" + speed + ", coach=" + coach + ", unitsKm=" + unitsKm + ")";
    }
}
