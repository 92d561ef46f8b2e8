/*
 * Copies its lists and the weights array at construction, and indexes laps by recordId and legs by
 * key for findStop and legsByKey.
 */
package app.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable route detail with lookups of its laps by record id and its legs by key.
 */
public final class RouteDetail {
    public final int version;
    public final String sourceId, sourceName;
    public final int state;
    public final double[] weights;
    public final List<TrainingLap> segments;
    public final List<BoundingBox2> waypoints;
    public final List<RouteLeg> legs; public final Map<Long,TrainingLap> stopsById; public final Map<String,RouteLeg> legsByKey;
    public RouteDetail(app.cache.RouteCacheKey route, int state, double[] proficiency,
                       ArrayList<TrainingLap> segments, ArrayList<BoundingBox2> waypoints, ArrayList<RouteLeg> legs) {
        // The key's city, sport and gridMeters become sourceId, sourceName and version.
        this.sourceId=route.city; this.sourceName=route.sport; this.version=route.gridMeters; this.state=state;
        // A null proficiency array stays null; any other array is cloned.
        this.weights = proficiency == null ? null : proficiency.clone(); this.segments=Collections.unmodifiableList(new ArrayList<>(segments));
        this.waypoints=Collections.unmodifiableList(new ArrayList<>(waypoints)); this.legs=Collections.unmodifiableList(new ArrayList<>(legs));
        // With duplicate recordIds the list keeps every lap but the map keeps only the last one,
        // and the same holds for duplicate leg keys on the next line.
        var stops = new HashMap<Long,TrainingLap>(); for (var group : segments) stops.put(group.recordId, group); stopsById=Collections.unmodifiableMap(stops);
        var keyed = new HashMap<String,RouteLeg>(); for (var leg : legs) keyed.put(leg.key, leg); legsByKey=Collections.unmodifiableMap(keyed);
    }

    /**
     * Returns null for an id that no lap carries.
     */
    public final TrainingLap findStop(long recordId) { return stopsById.get(recordId); }
}
