package routeProgressM;

/** The event store's size in bytes and the most it may hold. */
public final class StoreSize {
    public final long currentCacheSizeBytes;
    public final long maxCacheSizeBytes;

    public StoreSize(long currentCacheSizeBytes, long maxCacheSizeBytes) {
        this.currentCacheSizeBytes = currentCacheSizeBytes;
        this.maxCacheSizeBytes = maxCacheSizeBytes;
    }
}
