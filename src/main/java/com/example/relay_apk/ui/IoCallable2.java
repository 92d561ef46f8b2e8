/*
 * Single-method callback whose run returns any object and may throw IOException.
 */
package com.example.relay_apk.ui;

import java.io.IOException;

public interface IoCallable2 {
  Object run() throws IOException;
}
