/*
 * Holds a listener with a counter bumped on every replace, so callers can snapshot it and later
 * test whether it is still current.
 */
package app.jaldaren.session;

/** Small lock-protected versioned reference used to replace listeners atomically from any thread. */
public final class VersionedValue {
    public Object value;
    public long version;

    public synchronized void replace(Object newValue) {
        value = newValue;
        version++;
    }

    public synchronized boolean matches(VersionedValue snapshot) {
        Object snapshotValue = snapshot.value;
        // A snapshot fails once any replace occurs, even when the same object is set again.
        return snapshotValue != null && snapshotValue == value && snapshot.version == version;
    }

    public synchronized VersionedValue snapshot() {
        VersionedValue snapshot = new VersionedValue();
        snapshot.value = value;
        snapshot.version = version;
        return snapshot;
    }
}
