package com.example.relay_apk.ui;

import app.route.City;
import app.route.Region;

/**
 * Holds a pair of display strings, either a city's name and code or two strings given directly.
 */
public final class NamePair {
    public final String primary;
    public final String secondary;

    public NamePair(Region region, City city) {
        primary = city.name;
        secondary = city.code;
    }

    public NamePair(String primary, String secondary, int mode) {
        // Mode 2 trims surrounding whitespace from both strings, so both must be non-null there;
        // any other mode stores them unchanged, nulls included.
        switch (mode) {
            case 2:
                this.primary = primary.trim();
                this.secondary = secondary.trim();
                return;
            default:
                this.primary = primary;
                this.secondary = secondary;
                return;
        }
    }
}
