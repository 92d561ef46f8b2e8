/*
 * Non-instantiable holder with no members; the private constructor prevents instances.
 */
package app.workout;

final class SwitchMaps {
  private SwitchMaps() {}
}
