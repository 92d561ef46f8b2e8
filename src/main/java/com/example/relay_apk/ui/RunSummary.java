/*
 * Pairs a route's name and computed length with a caller-supplied list, all fixed at construction.
 */
package com.example.relay_apk.ui;

import java.util.ArrayList;

import app.route.Route;

public final class RunSummary {
    public final ArrayList items;
    public final String label;
    public final double value;

    public RunSummary(Route arg1, ArrayList arg2) {
        this.label = arg1.name;
        this.value = arg1.computeLength();
        this.items = arg2;
    }
}
