/*
 * Callback that receives a message and whether the operation succeeded.
 */
package com.example.relay_apk.ui;

public interface ResultListener {

    void onResult(String message, boolean ok);
}
