/*
 * Array generator for IntFunction callers such as Stream.toArray: every kind, whatever its value,
 * returns a new String array of the requested length.
 */
package com.example.relay_apk.ui;

import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
    public final int kind;

    public StringArrayFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(int i) {
        switch (this.kind) {
            case 0: {
                return new String[i];
            }
            case 1: {
                return new String[i];
            }
            case 2:
                return new String[i];
            case 3:
                return new String[i];
            default:
                return new String[i];
        }
    }
}
