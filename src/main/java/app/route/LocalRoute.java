/*
 * Pairs a route's points with an id that must be a canonical UUID string; any other id, or a null
 * route, is rejected.
 */
package app.route;

import java.util.List;
import java.util.UUID;

public final class LocalRoute {
    public final String id;
    public final List<RoutePoint> points;

    public LocalRoute(String id, Route route) {
        // Round-tripping through UUID.fromString rejects non-canonical spellings such as
        // upper-case hex. An unparsable id throws from fromString itself.
        if (!UUID.fromString(id).toString().equals(id) || route == null) {
            throw new IllegalArgumentException("invalid_local_route_overlay");
        }
        this.id = id;
        this.points = route.points;
    }
}
