/*
 * Single-method unit of work that returns a result or fails with IOException.
 */
package app.journey;

import java.io.IOException;

public interface JourneyTask { Object run() throws IOException; }
