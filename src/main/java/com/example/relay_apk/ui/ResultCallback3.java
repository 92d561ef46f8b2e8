/*
 * Callback that receives a message together with a boolean flag.
 */
package com.example.relay_apk.ui;

public interface ResultCallback3 {
    void onResult(final String message, final boolean b);
}
