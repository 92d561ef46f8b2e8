package com.example.relay_apk.ui;

/** Scene themes of the indoor experience. */
public final class AppearanceConfig {
    public static final String THEME_GALAXY = "galaxy";

    private AppearanceConfig() {
    }
}
