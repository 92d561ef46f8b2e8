/*
 * Immutable holder of a double value with a boolean validity flag.
 */
package app.workout;

public final class Reading {
    public final double value;
    public final boolean valid;

    public Reading(double value, boolean valid) { this.value = value; this.valid = valid; }
}
