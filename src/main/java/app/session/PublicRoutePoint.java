package app.session;

/**
 * One display waypoint of a public route: position and the segment it belongs to.
 */
public final class PublicRoutePoint {
    public final double latitude;
    public final double longitude;
    public final int segment;

    public PublicRoutePoint(double latitude, double longitude, int segment) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.segment = segment;
    }
}
