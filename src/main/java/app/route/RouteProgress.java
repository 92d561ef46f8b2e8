/*
 * Tracks a runner's progress along a Route from successive location fixes. The constructor
 * precomputes the cumulative meters at each point, and seekToProgress positions the tracker at a
 * given distance. update projects each new fix onto nearby legs, picks the best one, and returns a
 * MatchResult with whether it matched, the off-route flag, progress, distance to the route and
 * meters to the leg's end. segmentIndex, progressMeters, lastFixTimeMs and the off-route timer
 * carry state between update calls, so fixes must arrive in increasing time order.
 */
package app.route;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.max;
import static java.lang.Math.min;

public final class RouteProgress {
    public final Route route;
    /**
     * cumulativeDistances[i] holds the meters from the first point to point i. A gap between
     * segments adds 0, so progress stays flat across a jump.
     */
    public final double[] cumulativeDistances;
    public final double totalLength;
    /**
     * -1 means no leg has matched yet, which makes update search the whole route.
     */
    public int segmentIndex = -1;
    public double progressMeters = 0;
    public long offRouteSinceMs = -1;
    public long lastFixTimeMs = -1;
    public boolean offRoute;

    public RouteProgress(Route route) {
        this.route = route;
        cumulativeDistances = new double[route.points.size()];
        for (int i = 1; i < cumulativeDistances.length; ++i) {
            RoutePoint previous = route.points.get(i - 1);
            RoutePoint point = route.points.get(i);
            cumulativeDistances[i] = cumulativeDistances[i - 1]
                + (previous.segmentIndex == point.segmentIndex
                    ? Route.distanceMeters(previous.latitude, previous.longitude,
                    point.latitude, point.longitude) : 0);
        }
        totalLength = cumulativeDistances[cumulativeDistances.length - 1];
    }

    public static double[] projectToSegment(double latitude, double longitude,
                                            RoutePoint start, RoutePoint end) {
        // 111,195 m per degree is Earth's 6,371 km radius times π/180, and a longitude degree
        // shrinks by cos(latitude). The fix sits at the origin of this local flat plane.
        double metersPerLongitude = 111_195d * cos(Math.toRadians(latitude));
        double startX = Route.wrapLongitude(start.longitude - longitude) *
            metersPerLongitude;
        double startY = (start.latitude - latitude) * 111_195d;
        // The end is placed relative to the start by their wrapped difference, so a leg that
        // crosses the antimeridian stays short.
        double endX = startX + Route.wrapLongitude(end.longitude - start.longitude) *
            metersPerLongitude;
        double endY = (end.latitude - latitude) * 111_195d;
        double deltaX = endX - startX;
        double deltaY = endY - startY;
        double squaredLength = deltaX * deltaX + deltaY * deltaY;
        // fraction is the clamped position along the leg that lies closest to the origin. For
        // example, start (−10, 0) and end (10, 0) give −(−200)/400 = 0.5 and a distance of 0. A
        // zero-length leg uses its start.
        double fraction = squaredLength == 0 ? 0
            : max(0, min(1, -(startX * deltaX + startY * deltaY) / squaredLength));
        // Returns {distance in meters, fraction 0..1}.
        return new double[]{hypot(startX + fraction * deltaX,
            startY + fraction * deltaY), fraction};
    }

    public void seekToProgress(double targetMeters) {
        // Allows 1 mm over totalLength to absorb rounding, then clamps the value.
        if (!Double.isFinite(targetMeters) || targetMeters < 0 ||
            targetMeters > totalLength + 0.001D) {
            throw new IllegalArgumentException("invalid_route_progress");
        }
        progressMeters = min(totalLength, targetMeters);
        segmentIndex = -1;
        lastFixTimeMs = -1;
        offRouteSinceMs = -1;
        offRoute = false;
        // Picks the first connected leg that ends at or past the target; for example, target 0
        // picks the first leg whose two points share a segment.
        for (int i = 1; i < cumulativeDistances.length; ++i) {
            if (route.points.get(i - 1).segmentIndex == route.points.get(i).segmentIndex &&
                cumulativeDistances[i] >= progressMeters) {
                segmentIndex = i;
                return;
            }
        }
    }

    public MatchResult update(double latitude, double longitude, float accuracyMeters,
                              long timeMs, long nowMs) {
        // Rejects out-of-range coordinates, accuracy outside 0–60 m, fixes in the future or more
        // than 10 s old, and any fix not newer than the last accepted one, so duplicates are
        // dropped.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) ||
            Math.abs(latitude) > 90 || Math.abs(longitude) > 180 ||
            !Float.isFinite(accuracyMeters) || accuracyMeters < 0 || accuracyMeters > 60 ||
            timeMs > nowMs || nowMs - timeMs > 10_000 || timeMs <= lastFixTimeMs) {
            // A rejected fix restarts the off-route timer.
            offRouteSinceMs = -1;
            Math.max(0, totalLength - progressMeters);
            return new MatchResult(false, false, progressMeters,
                Double.NaN, Double.NaN);
        }
        // Recorded before matching, so the same time cannot be retried even if nothing matches.
        lastFixTimeMs = timeMs;
        // Once positioned, the search covers 8 legs back and 30 legs ahead of the current leg.
        int start = segmentIndex < 0 ? 1 : Math.max(1, segmentIndex - 8);
        int end = segmentIndex < 0 ? route.points.size() - 1
            : min(route.points.size() - 1, segmentIndex + 30);
        int bestSegment = -1;
        double bestScore = Double.POSITIVE_INFINITY;
        double bestFraction = 0;
        for (int pass = 0; pass < 2; pass++) {
            bestScore = Double.POSITIVE_INFINITY;
            for (int i = start; i <= end; ++i) {
                RoutePoint first = route.points.get(i - 1);
                RoutePoint second = route.points.get(i);
                if (first.segmentIndex != second.segmentIndex) continue;
                double[] match = projectToSegment(latitude, longitude, first, second);
                double segmentStart = cumulativeDistances[i - 1];
                double candidateProgress = segmentStart + match[1] *
                    (cumulativeDistances[i] - segmentStart);
                // Each meter of jump beyond 150 m from the current progress adds 0.05 m of
                // penalty; for example, a candidate 450 m ahead adds 15 m.
                double candidateScore = match[0] + (segmentIndex < 0 ? 0 :
                    0.05 * max(0, abs(candidateProgress - progressMeters) - 150));
                if (candidateScore < bestScore) {
                    bestScore = candidateScore;
                    bestSegment = i;
                    bestFraction = match[1];
                }
            }
            // A second, whole-route pass runs only when the best windowed score is 200 or more and
            // the tracker already had a position.
            if (bestScore < 200 || segmentIndex < 0 || pass == 1) break;
            start = 1;
            end = route.points.size() - 1;
        }
        // Reached when no leg in the searched range has both points in one segment.
        if (bestSegment < 0) {
            return new MatchResult(false, false, progressMeters,
                Double.NaN, Double.NaN);
        }

        RoutePoint target = route.points.get(bestSegment);
        double distance = projectToSegment(latitude, longitude,
            route.points.get(bestSegment - 1), target)[0];
        // Hysteresis: the off-route distance is max(25, 1.8 × accuracy), and the state clears
        // below 65% of that, so accuracy 20 gives 36 m and 23.4 m. Between the two distances the
        // state is kept.
        double enter = max(25, accuracyMeters * 1.8);
        double exit = enter * 0.65;
        if (distance > enter) {
            if (offRouteSinceMs < 0) offRouteSinceMs = nowMs;
            // Becomes off route 4 s after first exceeding the enter distance, unless a fix below
            // the exit distance or a rejected fix resets the timer first.
            if (nowMs - offRouteSinceMs >= 4_000) offRoute = true;
        } else if (distance < exit) {
            offRouteSinceMs = -1;
            offRoute = false;
        }
        // The leg is updated even when the fix is off route, but progress moves only when the fix
        // is within the enter distance.
        segmentIndex = bestSegment;
        if (distance <= enter) {
            double segmentStart = cumulativeDistances[bestSegment - 1];
            progressMeters = segmentStart + bestFraction *
                (cumulativeDistances[bestSegment] - segmentStart);
        }
        Math.max(0, totalLength - progressMeters);
        target.name.isEmpty();
        // The last value is the meters left to the matched leg's end point, never below 0.
        return new MatchResult(true, offRoute, progressMeters, distance, Math.max(0,
            cumulativeDistances[bestSegment] - progressMeters));
    }
}
