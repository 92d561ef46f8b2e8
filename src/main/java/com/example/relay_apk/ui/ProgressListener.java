/*
 * Callback that receives one integer progress value.
 */
package com.example.relay_apk.ui;

public interface ProgressListener {
    void onProgress(int value);
}
