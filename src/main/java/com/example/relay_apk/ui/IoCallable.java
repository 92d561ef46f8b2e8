/*
 * A callback that produces a result and may throw IOException.
 */
package com.example.relay_apk.ui;

import java.io.IOException;

public interface IoCallable {
    Object run() throws IOException;
}
