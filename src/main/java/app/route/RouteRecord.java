package app.route;

/**
 * Route guidance for one running session at one moment, as RunningRouteState.buildProgress gives
 * it: whether the last fix is usable, whether it is off the route, progress, laps and the prompt.
 */
public final class RouteRecord {
        public final String owner;
        public final String session;
        public final String routeId;
        public final String prompt;
        public final boolean valid;
        public final boolean offRoute;
        public final long revision;
        public final double progressMeters;
        public final double routeLength;
        public final double remainingMeters;
        public final double alongMeters;
        public final int targetLaps;
        public final int completedLaps;
        public final boolean returning;
        public final boolean lapMode;
        public final String note;

        /**
         * Parameter order differs from field order: revision follows remainingMeters, and
         * alongMeters comes last. Values are stored unchecked.
         */
        public RouteRecord(String owner, String session, String routeId, String prompt,
                     boolean valid, boolean offRoute, double progressMeters, double routeLength,
                     double remainingMeters, long revision, int targetLaps, int completedLaps,
                     boolean returning, boolean lapMode, String note, double alongMeters) {
            this.owner = owner;
            this.session = session;
            this.routeId = routeId;
            this.prompt = prompt;
            this.valid = valid;
            this.offRoute = offRoute;
            this.progressMeters = progressMeters;
            this.routeLength = routeLength;
            this.remainingMeters = remainingMeters;
            this.revision = revision;
            this.targetLaps = targetLaps;
            this.completedLaps = completedLaps;
            this.returning = returning;
            this.lapMode = lapMode;
            this.note = note;
            this.alongMeters = alongMeters;
        }
    }
