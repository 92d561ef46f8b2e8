package app.route;

/**
 * One fix matched against a route: whether it was usable, whether the runner is off the route,
 * the progress along the route, the distance from the route and the metres left on the matched pair.
 */
public final class MatchResult {
    public final boolean valid;
    public final boolean offRoute;
    public final double progressMeters;
    public final double offsetMeters;
    public final double alongMeters;

    public MatchResult(boolean valid, boolean offRoute, double progressMeters, double offsetMeters, double alongMeters) {
        this.valid = valid;
        this.offRoute = offRoute;
        this.progressMeters = progressMeters;
        this.offsetMeters = offsetMeters;
        this.alongMeters = alongMeters;
    }
}
