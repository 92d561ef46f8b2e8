/*
 * Single-method callback that is handed a ResultSink.
 */
package com.example.relay_apk.ui;

public interface ResultCallback2 {
    void onResult(ResultSink resultSink);
}
