/*
 * Snapshot of a route's id, name, source, point count and computed length, taken once at
 * construction. A null route throws NullPointerException.
 */
package app.route;

public final class RouteSummary {
    public final int pointCount;
    public final double length;
    public final String source;
    public final String name;
    public final String id;

    public RouteSummary(String id, Route route, String source) {
        this.id = id;
        this.name = route.name;
        this.length = route.computeLength();
        this.pointCount = route.points.size();
        this.source = source;
    }
}
