package app.cache;

/**
 * Names one public route heat map: the city, the sport and the grid size in metres it is built on.
 */
public final class RouteCacheKey {
    /** The grid every heat map request asks for. */
    public static final int GRID_METERS = 500;

    public final String city;
    public final String sport;
    public final int gridMeters;

    public RouteCacheKey(String city, String sport) {
        this.city = city;
        this.sport = sport;
        this.gridMeters = GRID_METERS;
    }
}
