/*
 * Holds an ordered list of route points split into connected runs by segmentIndex, together with a
 * haversine distance helper and longitude wrapping that the tracker and progress code use. The
 * constructor rejects a route with no measurable length, and reversed builds the same path walked
 * backwards.
 */
package app.route;

import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Route {
    public final List<RoutePoint> points;
    public final String name;

    public Route(String name, List points) {
        // Requires between 2 and 50,000 points inclusive.
        if (points == null || points.size() < 2 || points.size() > 50_000) {
            throw new IllegalArgumentException("invalid_route_size");
        }
        this.name = name == null || name.trim().isEmpty()
            ? "GPX 路线" : name.trim().substring(0, min(name.trim().length(), 120));
        this.points = Collections.unmodifiableList(new ArrayList(points));
        // Fails when every consecutive pair sits in different segments or every connected pair has
        // zero length.
        if (computeLength() <= 0) throw new IllegalArgumentException("route_has_no_connected_path");
    }

    public static double distanceMeters(double startLatitude, double startLongitude,
                                        double endLatitude, double endLongitude) {
        double latitudeRadians = toRadians(endLatitude - startLatitude);
        // Wrapping keeps the longitude difference in [-180, 180), so 179 and -179 are 2 degrees
        // apart, not 358.
        double longitudeRadians =
            toRadians(wrapLongitude(endLongitude - startLongitude));
        double haversine = sin(latitudeRadians / 2) * sin(latitudeRadians / 2) +
            cos(toRadians(startLatitude)) * cos(toRadians(endLatitude)) *
                sin(longitudeRadians / 2) * sin(longitudeRadians / 2);
        // Clamping keeps asin and sqrt safe from rounding just outside [0, 1].
        haversine = max(0, min(1, haversine));
        return 6_371_000d * 2 * asin(sqrt(haversine));
    }

    public static double wrapLongitude(double degrees) {
        // Example: 190 gives 730 % 360 = 10, then 370 % 360 = 10, and 10 − 180 = −170. The second
        // +360 corrects the negative remainders Java's % gives when degrees is below −540.
        return (((degrees + 540) % 360) + 360) % 360 - 180;
    }

    public double computeLength() {
        double total = 0;
        for (int i = 1; i < points.size(); ++i) {
            if (points.get(i).segmentIndex != points.get(i - 1).segmentIndex) continue;
            total += distanceMeters(points.get(i - 1).latitude, points.get(i - 1).longitude,
                points.get(i).latitude, points.get(i).longitude);
        }
        return total;
    }

    public Route reversed() {
        ArrayList<RoutePoint> routePoints = new ArrayList<>();
        int previousSegment = -1;
        int segment = -1;
        for (int i = points.size() - 1; i >= 0; --i) {
            RoutePoint point = points.get(i);
            // Segments are renumbered from 0 in the new order: original segments 0,0,1,1 are read
            // backwards as 1,1,0,0 and renumbered 0,0,1,1.
            if (i == points.size() - 1 || point.segmentIndex != previousSegment) segment++;
            previousSegment = point.segmentIndex;
            // Point times are not carried over, because the five-argument constructor leaves them
            // empty.
            routePoints.add(new RoutePoint(point.latitude, point.longitude, point.elevation,
                segment, point.name));
        }
        return new Route(name, routePoints);
    }
}
