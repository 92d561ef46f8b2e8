/*
 * Pairs a route name with its file information.
 */
package app.route;

public final class RouteEntry {
    public final String name;
    public final RouteFileInfo info;

    public RouteEntry(String name, RouteFileInfo info) {
        this.name = name;
        this.info = info;
    }
}
