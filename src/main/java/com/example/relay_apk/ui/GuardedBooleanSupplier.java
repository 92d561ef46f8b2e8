package com.example.relay_apk.ui;

import java.util.function.BooleanSupplier;

/**
 * mode is fixed at construction; no mode changes the returned value.
 */
public final class GuardedBooleanSupplier implements BooleanSupplier {
    public final int mode;

    public GuardedBooleanSupplier(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean getAsBoolean() {
        // The result is false in every mode.
        return false;
    }
}
