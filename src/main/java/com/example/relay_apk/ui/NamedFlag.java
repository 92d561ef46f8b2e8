/*
 * Immutable pair of a text label and a boolean enabled flag.
 */
package com.example.relay_apk.ui;

public final class NamedFlag {

    public final String label;
    public final boolean enabled;

    public NamedFlag(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }
}
