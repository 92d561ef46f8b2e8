/*
 * A single shared instance stands for a key with no values. equals accepts the same object, or any
 * EmptyKey for which the five DialogShowListener.areEqual checks on null pairs pass. hashCode
 * hashes a fixed nine-slot array of false and null values, so every instance returns the same
 * hash.
 */
package app.auth2;

import routeLabel.DialogShowListener;

import app.playservices.Defaults;

import java.util.Arrays;

public final class EmptyKey implements Defaults {
  public static final EmptyKey INSTANCE = new EmptyKey();

  @Override public boolean equals(Object other) {
    return other == this || other instanceof EmptyKey
        && DialogShowListener.areEqual(null, null)
        && DialogShowListener.areEqual(null, null)
        && DialogShowListener.areEqual(null, null)
        && DialogShowListener.areEqual(null, null)
        && DialogShowListener.areEqual(null, null);
  }

  /**
   * The array never changes, so the result is one constant shared by all instances.
   */
  @Override public int hashCode() {
    Object[] values = new Object[9];
    values[0] = false;
    values[1] = false;
    values[2] = null;
    values[3] = false;
    values[4] = false;
    values[5] = null;
    values[6] = null;
    values[7] = null;
    values[8] = null;
    return Arrays.hashCode(values);
  }
}
