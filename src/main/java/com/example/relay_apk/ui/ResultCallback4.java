/*
 * Callback with a single method that receives one result as an untyped Object.
 */
package com.example.relay_apk.ui;

public interface ResultCallback4 {
    void accept(Object obj);
}
