package app.cache;

import app.di.StorageLocationUtils;
import kotlin.text.Regex;

import java.io.Closeable;
import java.io.Flushable;

/**
 * Cache store that can be closed and flushed, and that opens separate closeable handles by name.
 */
public abstract class CacheStore implements Closeable, Flushable {
    public static final int DEFAULT_FLAGS = 0;

    static {
        // Builds the cache key pattern when the class loads; the instance is not kept.
        new Regex("[a-z0-9_-]{1,120}");
    }

    public abstract StorageLocationUtils getEntry(long time, String key);

    public abstract CacheHandle openStore(String s);
}
