package routeProgressM;

import java.util.List;

/** The transport's health metrics: the time window, dropped events per source, storage and app namespace. */
public final class EventSnapshot {
    public final MetricsWindow window;
    public final List<Object> dropGroups;
    public final StorageInfo storage;
    public final String appNamespace;

    public EventSnapshot(MetricsWindow window, List<Object> dropGroups, StorageInfo storage, String appNamespace) {
        this.window = window;
        this.dropGroups = dropGroups;
        this.storage = storage;
        this.appNamespace = appNamespace;
    }
}
