package routeProgressM;

/** The storage part of the health metrics. */
public final class StorageInfo {
    public final StoreSize storeSize;

    public StorageInfo(StoreSize storeSize) {
        this.storeSize = storeSize;
    }
}
