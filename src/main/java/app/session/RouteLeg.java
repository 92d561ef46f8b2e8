/*
 * Immutable named leg holding values and entry ids.
 */
package app.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RouteLeg {
    public final String key, title;
    public final double[] values; public final List<Long> entries; public final int count, sortOrder;
    public RouteLeg(String key, String title, double[] values, ArrayList<Long> entries, int sortOrder) {
        // Values and entries are copied, so null for either throws; count is the size of entries
        // at construction.
        this.key=key; this.title=title; this.values=values.clone(); this.entries=Collections.unmodifiableList(new ArrayList<>(entries));
        this.count=entries.size(); this.sortOrder=sortOrder;
    }
}
