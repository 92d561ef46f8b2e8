/*
 * Abstract Closeable handle with no members; subclasses must implement close.
 */
package app.cache;

import java.io.Closeable;

public abstract class CacheHandle implements Closeable {
}
