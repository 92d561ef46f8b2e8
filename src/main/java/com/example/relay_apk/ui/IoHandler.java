/*
 * Callback that does I/O against a RouteStore and may throw IOException to its caller.
 */
package com.example.relay_apk.ui;

import app.route.RouteStore;

import java.io.IOException;

public interface IoHandler {
    void handle(RouteStore routeStore) throws IOException;
}
