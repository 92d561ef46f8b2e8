/*
 * Holds a SettingsActivity and an integer mode, both fixed at construction.
 */
package com.example.relay_apk.ui;

public final class ActivityCode {

    public final int mode;
    public final SettingsActivity activity;

    public ActivityCode(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
