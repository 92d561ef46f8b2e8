package com.example.relay_apk.ui;

import registry.StateRegistry;
import state.SharedState;

import java.util.function.BooleanSupplier;

/**
 * mode is fixed at construction; nonzero modes read StateRegistry.current, yet no mode changes the
 * returned value.
 */
public final class GuardedBooleanSupplier implements BooleanSupplier {
    public final int mode;

    public GuardedBooleanSupplier(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean getAsBoolean() {
        if (mode != 0) {
            // only touches StateRegistry; the result is false in every mode
            SharedState current = StateRegistry.current;
        }
        return false;
    }
}
