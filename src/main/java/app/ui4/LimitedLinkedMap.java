/*
 * A LinkedHashMap of SimplifiedRoute by string key that never grows past a fixed size. When built
 * with accessOrder true, the eldest entry is the least recently accessed one.
 */
package app.ui4;

import com.example.relay_apk.ui.SimplifiedRoute;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LimitedLinkedMap extends LinkedHashMap<String, SimplifiedRoute> {
    public LimitedLinkedMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }
    // Keeps at most 24 entries, evicting the eldest.
    @Override
    public final boolean removeEldestEntry(Map.Entry<String, SimplifiedRoute> eldest) {
        // LinkedHashMap calls this after each insertion. When a put brings the size to 25, one
        // entry is dropped and the size returns to 24.
        return size() > 24;
    }

}
