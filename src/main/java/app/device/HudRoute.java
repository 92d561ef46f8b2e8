/*
 * Projects a route, plus an optional user fix, into a normalized HUD frame. For each Route object,
 * Web Mercator geometry is built once and held in a small LRU cache keyed by identity. On each
 * call create widens the bounds to include a valid, recent fix and scales everything to fit the
 * frame. It then simplifies each segment with Douglas-Peucker under a step budget and a point cap,
 * and returns an immutable HudRoute whose failed flag marks unusable routes. mergeWith combines a
 * newly built HudRoute with an earlier one so the last known position can be kept once the fix
 * goes stale.
 */
package app.device;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;

import app.route.Route;
import app.route.RoutePoint;

public final class HudRoute {

    /**
     * Keyed by object identity, not by Route.equals. Both maps are read and changed only under the
     * HudRoute.class lock.
     */
    public static final IdentityHashMap<Route, RouteGeometry> cache = new IdentityHashMap<>();
    /**
     * Holds the cache keys in access order, oldest first, with at most 4 entries.
     */
    public static final ArrayList<Route> recentKeys = new ArrayList<>();
    public final String id;
    public final String hash;
    public final String name;
    /**
     * Each inner list is one simplified segment of points in [0,1] frame coordinates; the list is
     * empty when failed is true.
     */
    public final List<List<PlanarPoint>> segments;
    /**
     * The projected user position, or null when the fix was missing, stale or outside the
     * projectable range.
     */
    public final PlanarPoint startPoint;
    public final PlanarPoint endPoint;
    public final long sourceTime;
    public final double heading;
    public final long timestamp;
    public final double minLimit;
    public final double maxLimit;
    public final boolean valid;
    public final boolean mirrored;
    public final boolean failed;

    /**
     * Delegates with a null endPoint and a sourceTime of -1.
     */
    public HudRoute(String id, String hash, String name, List<List<PlanarPoint>> segments, PlanarPoint startPoint, double heading, long timestamp, double minLimit, double maxLimit, boolean valid, boolean mirrored, boolean failed) {
        this(id, hash, name, segments, startPoint, null, -1, heading, timestamp, minLimit, maxLimit, valid, mirrored, failed);
    }

    public HudRoute(String id, String hash, String name, List<List<PlanarPoint>> segments, PlanarPoint startPoint, PlanarPoint endPoint, long sourceTime, double heading, long timestamp, double minLimit, double maxLimit, boolean valid, boolean mirrored, boolean failed) {
        this.id = id; this.hash = hash; this.name = name; this.segments = segments; this.startPoint = startPoint;
        this.endPoint = endPoint; this.sourceTime = sourceTime; this.heading = heading; this.timestamp = timestamp;
        this.minLimit = minLimit; this.maxLimit = maxLimit; this.valid = valid; this.mirrored = mirrored; this.failed = failed;
    }

    /**
     * Requires a non-null route, a non-null id of at most 256 characters, and at least one route
     * point, since points.get(0) is read unconditionally. The reverse and heavy arguments are
     * stored as valid and mirrored.
     */
    public static HudRoute create(String id, Route route, double lat, double lon, float speed, long locationTime, long now, double minSpeed, double maxSpeed, boolean reverse, boolean heavy, double heading) {
        if (route == null) throw new IllegalArgumentException("missing_hud_route");
        if (id == null || id.length() > 256) throw new IllegalArgumentException("invalid_hud_route_id");
        RouteGeometry geometry;
        synchronized (HudRoute.class) {
            geometry = cache.get(route);
            if (geometry == null) {
                ArrayList<ArrayList<double[]>> routeSegments = new ArrayList<>();
                // X is measured from the first point's longitude, so the track is laid out around
                // it rather than around Greenwich.
                double originLongitude = route.points.get(0).longitude;
                double lastLongitude = originLongitude;
                double longitude = 0.0;
                int segmentIndex = -1;
                ArrayList<double[]> currentSegment = null;
                double minX = Double.POSITIVE_INFINITY;
                double maxX = Double.NEGATIVE_INFINITY;
                double minY = Double.POSITIVE_INFINITY;
                double maxY = Double.NEGATIVE_INFINITY;
                boolean invalid = false;
                for (RoutePoint point : route.points) {
                    // Web Mercator is undefined near the poles, so any point beyond ±85.05112878°
                    // latitude marks the whole geometry invalid.
                    if (Math.abs(point.latitude) > 85.05112878) { invalid = true; break; }
                    // A new list starts whenever segmentIndex changes. Its first point is offset
                    // from the origin, and later points add up wrapped deltas from the previous
                    // point, so one segment stays continuous across the wrap.
                    if (currentSegment == null || point.segmentIndex != segmentIndex) {
                        currentSegment = new ArrayList<>();
                        routeSegments.add(currentSegment);
                        // The 65th segment is added before this check trips, but the geometry is
                        // then invalid anyway.
                        if (routeSegments.size() > 64) { invalid = true; break; }
                        longitude = Route.wrapLongitude(point.longitude - originLongitude);
                    } else longitude += Route.wrapLongitude(point.longitude - lastLongitude);
                    segmentIndex = point.segmentIndex;
                    lastLongitude = point.longitude;
                    double x = Math.toRadians(longitude);
                    // Mercator y = ln(tan(π/4 + φ/2)). For example, 0° gives 0 and 45° gives
                    // ln(2.414) ≈ 0.881.
                    double y = Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(point.latitude) / 2.0));
                    currentSegment.add(new double[]{x, y});
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
                // A longitude span over π radians (180°) is also invalid. Invalid geometry is
                // still cached, so repeated calls fail quickly.
                invalid = invalid || maxX - minX > 3.141592653589793;
                String digest = hashRoute(route);
                geometry = new RouteGeometry(digest, routeSegments, originLongitude, minX, maxX, minY, maxY, invalid);
                ArrayList<Route> keys = recentKeys;
                // At 4 entries the oldest key is evicted from both the list and the map before the
                // new route is appended.
                if (keys.size() == 4) cache.remove(keys.remove(0));
                keys.add(route);
                cache.put(route, geometry);
            } else {
                // On a cache hit, the route moves to the end of the list, making it the newest.
                recentKeys.remove(route);
                recentKeys.add(route);
            }
        }
        String routeHash = geometry.hash;
        // A fix counts only if heavy is false, the coordinates are finite and in range, speed is
        // between 0 and 60, and the fix is at most 10 s old and not in the future. For example,
        // with now = 25 000 and locationTime = 14 000 the age is 11 000 ms, so the fix is
        // rejected.
        boolean validFix = !heavy && Double.isFinite(lat) && Double.isFinite(lon) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180 && Float.isFinite(speed) && speed >= 0 && speed <= 60 && locationTime > 0 && now >= locationTime && now - locationTime <= 10_000;
        double h = validFix && Double.isFinite(heading) && heading >= 0 && heading < 360 ? heading : Double.NaN;
        double max = Double.isFinite(maxSpeed) && maxSpeed >= 0 ? maxSpeed : Double.NaN;
        // Min is kept only when max is valid and min ≤ max + 0.001, and it is then clamped to max.
        // For example, (5.0005, 5) gives 5, while (6, 5) gives NaN.
        double min = Double.isFinite(minSpeed) && minSpeed >= 0 && Double.isFinite(max) && minSpeed <= max + 0.001 ? Math.min(minSpeed, max) : Double.NaN;
        double minX = geometry.minX, maxX = geometry.maxX, minY = geometry.minY, maxY = geometry.maxY;
        boolean invalidTrack = geometry.wraps;
        double[] userWebMercator;
        if (validFix && Math.abs(lat) <= 85.05112878 && !invalidTrack) {
            // Uses the same origin-relative wrapping as the route points.
            double x = Math.toRadians(Route.wrapLongitude(lon - geometry.originLng));
            // Shift by whole turns so the fix lies next to the route's center.
            userWebMercator = new double[]{Math.rint(((minX + maxX) / 2.0 - x) / 6.283185307179586) * 2.0 * 3.141592653589793 + x, Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(lat) / 2.0))};
        } else {
            userWebMercator = null;
        }
        if (userWebMercator != null) {
            // The bounds grow to include the user, so both the route and the fix fit on screen.
            minX = Math.min(minX, userWebMercator[0]);
            maxX = Math.max(maxX, userWebMercator[0]);
            minY = Math.min(minY, userWebMercator[1]);
            maxY = Math.max(maxY, userWebMercator[1]);
        }
        // A wrapping or over-long track yields an empty failed route with no start point and a NaN
        // heading.
        if (invalidTrack) return new HudRoute(id, routeHash, route.name, Collections.<List<PlanarPoint>>emptyList(), null, Double.NaN, locationTime, min, max, reverse, heavy, true);

        // Fits the larger span into 376.32 × 105.84, which is 84% of the 448 × 126 frame. The 1e-9
        // floor avoids dividing by zero for a single point. For example, spans of 0.01 and 0.002
        // give scales of 37 632 and 52 920, so x limits the scale.
        double scale = Math.min(376.32 / Math.max(maxX - minX, 1.0E-9), 105.83999999999999 / Math.max(maxY - minY, 1.0E-9));
        double centerX = (minX + maxX) / 2;
        double centerY = (minY + maxY) / 2;
        List<List<PlanarPoint>> projectedSegments;
        synchronized (geometry) {
            // The projected segments are cached per set of bounds.
            if (geometry.cachedPoints == null || geometry.cachedMinX != minX || geometry.cachedMaxX != maxX || geometry.cachedMinY != minY || geometry.cachedMaxY != maxY) {
                ArrayList<List<PlanarPoint>> projected = new ArrayList<>();
                // The budget is one array so simplify can spend it across all segments: 2 000 000
                // inner steps in total, and at most 1024 kept points overall.
                int[] budget = {2000000};
                int total = 0;
                geometry.cachedOverflow = false;
                for (List<double[]> segment : geometry.segments) {
                    ArrayList<PlanarPoint> projectedSegment = new ArrayList<>();
                    for (double[] point : segment) projectedSegment.add(HudRoute.project(point, centerX, centerY, scale));
                    ArrayList<PlanarPoint> simplified = simplify(projectedSegment, budget);
                    // Running out of budget, or passing 1024 points, fails the whole route. The
                    // partial result is discarded rather than truncated.
                    if (simplified == null || total + simplified.size() > 1024) {
                        geometry.cachedOverflow = true;
                        projected.clear();
                        break;
                    }
                    total += simplified.size();
                    projected.add(Collections.unmodifiableList(simplified));
                }
                // An overflowed result is cached too, so later calls with the same bounds return
                // failure without recomputing.
                geometry.cachedPoints = Collections.unmodifiableList(projected);
                geometry.cachedMinX = minX;
                geometry.cachedMaxX = maxX;
                geometry.cachedMinY = minY;
                geometry.cachedMaxY = maxY;
            }
            if (geometry.cachedOverflow) return new HudRoute(id, routeHash, route.name, Collections.<List<PlanarPoint>>emptyList(), null, Double.NaN, locationTime, min, max, reverse, heavy, true);
            projectedSegments = geometry.cachedPoints;
        }
        // The user point uses the same center and scale as the route, so the two line up.
        PlanarPoint start = userWebMercator == null ? null : project(userWebMercator, centerX, centerY, scale);
        return new HudRoute(id, routeHash, route.name, projectedSegments, start, start == null ? Double.NaN : h, locationTime, min, max, reverse, heavy, false);
    }

    // SHA-256 identity of the route's name and points.
    public static String hashRoute(Route route) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(route.name.getBytes(StandardCharsets.UTF_8));
            // The zero byte separates the name from the point text, so name bytes cannot run into
            // the first point.
            digest.update((byte) 0);
            for (RoutePoint point : route.points) {
                // Hex doubles keep every bit of each coordinate, and the length-prefixed name
                // stops a ':' inside a name from making two different point lists hash alike.
                String identity = new StringBuilder()
                        .append(Double.toHexString(point.latitude)).append(':')
                        .append(Double.toHexString(point.longitude)).append(':')
                        .append(Double.toHexString(point.elevation)).append(':')
                        .append(point.segmentIndex).append(':')
                        .append(point.name.length()).append(':').append(point.name).append(':')
                        .append(point.time).append('\n').toString();
                digest.update(identity.getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder text = new StringBuilder();
            // Yields 64 lowercase hex characters.
            for (byte value : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", value & 255));
            return text.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Java platforms always provide SHA-256, so this is rethrown unchecked rather than
            // declared.
            throw new IllegalStateException(ex);
        }
    }

    public static PlanarPoint project(double[] point, double centerX, double centerY, double scale) {
        // Maps the center to 0.5 and flips y so north points up, then clamps to [0,1]. When x
        // limits the scale, the route's right edge sits at 188.16 / 448 + 0.5 = 0.92.
        return new PlanarPoint(
                Math.max(0, Math.min(1, ((point[0] - centerX) * scale / 448.0 + 0.5))),
                Math.max(0, Math.min(1, (0.5 - (point[1] - centerY) * scale / 126.0)))
        );
    }

    // Douglas-Peucker simplification of one segment; returns null once the shared step budget runs out.
    public static ArrayList<PlanarPoint> simplify(ArrayList<PlanarPoint> points, int[] budget) {
        // The tolerance is compared with squared distances, so it equals a distance of 0.002 in
        // frame units, under one pixel across 448.
        final double tolerance = 4e-06;
        // Segments of 0 to 2 points are returned as a copy without using any budget.
        if (points.size() <= 2) return new ArrayList<>(points);
        boolean[] keep = new boolean[points.size()];
        keep[0] = keep[points.size() - 1] = true;
        ArrayList<int[]> stack = new ArrayList<>();
        stack.add(new int[]{0, points.size() - 1});
        // An explicit stack of index ranges replaces recursion, so long segments cannot overflow
        // the call stack.
        while (!stack.isEmpty()) {
            int[] range = stack.remove(stack.size() - 1);
            PlanarPoint start = points.get(range[0]);
            PlanarPoint end = points.get(range[1]);
            double bestDistance = tolerance;
            int bestIndex = -1;
            for (int i = range[0] + 1; i < range[1]; i++) {
                // Each inner point tested costs one step. Once the shared budget goes negative,
                // the whole simplification returns null.
                budget[0]--;
                if (budget[0] < 0) return null;
                PlanarPoint point = points.get(i);
                double dx = end.x - start.x;
                double dy = end.y - start.y;
                double lengthSquared = dx * dx + dy * dy;
                // The projection is clamped to [0,1], so this is the distance to the segment
                // rather than to the infinite line. A zero-length chord measures from its start
                // point.
                double projection = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((point.x - start.x) * dx + (point.y - start.y) * dy) / lengthSquared));
                double ox = point.x - start.x - dx * projection;
                double oy = point.y - start.y - dy * projection;
                double distance = ox * ox + oy * oy;
                // The strict comparison splits a range only at points farther than the tolerance.
                // Ranges with no such point stop there.
                if (distance > bestDistance) {
                    bestDistance = distance;
                    bestIndex = i;
                }
            }
            if (bestIndex >= 0) {
                keep[bestIndex] = true;
                stack.add(new int[]{range[0], bestIndex});
                stack.add(new int[]{bestIndex, range[1]});
            }
        }
        ArrayList<PlanarPoint> simplified = new ArrayList<>();
        // Kept points keep their original order, and both endpoints are always present.
        for (int i = 0; i < points.size(); i++) if (keep[i]) simplified.add(points.get(i));
        return simplified;
    }

    /**
     * Returns this unchanged when recovered is set and this is fresh. Otherwise it builds a route
     * with no start point, a NaN heading, a NaN min limit and valid false. When the previous route
     * has the same id and hash, this route is not failed, and the previous one had a start point
     * from a positive time no later than now, it reuses the previous segments and stores that
     * start and time as endPoint and sourceTime.
     */
    public HudRoute mergeWith(HudRoute previous, long now, boolean recovered) {
        if (recovered && isFresh(now)) return this;
        boolean retained = previous != null && id.equals(previous.id) && hash.equals(previous.hash) && !failed && previous.startPoint != null && previous.timestamp > 0 && now >= previous.timestamp;
        return new HudRoute(id, hash, name, retained ? previous.segments : segments, null, retained ? previous.startPoint : null, retained ? previous.timestamp : -1, Double.NaN, timestamp, Double.NaN, maxLimit, false, mirrored, failed);
    }

    /**
     * Fresh means a start point exists and its location time is at most 10 s old and not in the
     * future.
     */
    public boolean isFresh(long now) { return startPoint != null && now >= timestamp && now - timestamp <= 10_000; }
}
