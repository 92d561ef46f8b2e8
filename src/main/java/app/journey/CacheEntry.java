package app.journey;

import java.util.List;

/**
 * The metadata of one journey cache file: its name, when it expires and when it was indexed, its
 * size, the media keys it was made from and the run it belongs to (0 and 0 outside a run).
 */
public final class CacheEntry {
    public final String fileName;
    public long expiresAtMs;
    public long indexedAtMs;
    public final int size;
    public final List<String> sourceKeys;
    public final long runId;
    public final long relativeEndNanos;

    public CacheEntry(String fileName, long expiresAtMs, long indexedAtMs, int size, List<String> sourceKeys, long runId, long relativeEndNanos) {
        this.fileName = fileName;
        this.expiresAtMs = expiresAtMs;
        this.indexedAtMs = indexedAtMs;
        this.size = size;
        this.sourceKeys = sourceKeys;
        this.runId = runId;
        this.relativeEndNanos = relativeEndNanos;
    }
}
