/*
 * Normalizes sport identifiers and gives their display labels.
 */
package app.route;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class SportType {
    public static final List supportedSports = Collections.unmodifiableList(Arrays.asList(
        "running", "cycling", "hiking", "citywalk", "trail_running"
    ));

    public static String normalizeSport(String sport) {
        // mountaineering is folded into hiking; any other unlisted value, including null, gives
        // null.
        if ("mountaineering".equals(sport)) return "hiking";
        return supportedSports.contains(sport) ? sport : null;
    }

    /**
     * Each supported sport maps to its own label, and anything else, including null, gets the
     * generic route label.
     */
    public static String sportLabel(String sport) {
        if ("cycling".equals(sport)) return "骑行";
        else if ("hiking".equals(sport)) return "徒步／登山";
        else if ("citywalk".equals(sport)) return "Citywalk";
        else if ("trail_running".equals(sport)) return "越野跑";
        else return "running".equals(sport) ? "跑步" : "路线";
    }
}
