/*
 * Holds a fixed, unmodifiable list of six activity keys, built once when the class loads.
 */
package app.workout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class KnownActivityTypes {
    public static final List<String> values;

    static {
        // Differs from ActivityTypes.supportedTypes: it includes "indoor" but not mountaineering
        // or rowing.
        String[] types = {"running", "cycling", "hiking", "trail_running", "citywalk", "indoor"};
        ArrayList<String> list = new ArrayList<>(6);
        for (String type : types) {
            list.add(Objects.requireNonNull(type));
        }
        values = Collections.unmodifiableList(list);
    }
}
