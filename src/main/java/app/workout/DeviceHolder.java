/*
 * Fixed set of three constants, FOREST, RIVER and GALAXY, with no fields or methods.
 */
package app.workout;

public enum DeviceHolder {
    FOREST,
    RIVER,
    GALAXY;
}
