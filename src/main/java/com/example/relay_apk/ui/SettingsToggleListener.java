/*
 * Check-change listener that saves a switch's new state in SettingsActivity.settingsPrefs, under a
 * key chosen by index, written in the background with apply.
 */
package com.example.relay_apk.ui;

import android.widget.CompoundButton;

public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final int index;

    public final SettingsActivity activity;

    public SettingsToggleListener(SettingsActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        // Index 0 writes auto_pause, 1 writes voice, and any other index writes notif.
        switch (index) {
            case 0:
                activity.settingsPrefs.edit().putBoolean("auto_pause", isChecked).apply();
                return;
            case 1:
                activity.settingsPrefs.edit().putBoolean("voice", isChecked).apply();
                return;
            default:
                activity.settingsPrefs.edit().putBoolean("notif", isChecked).apply();
                return;
        }
    }
}
