/*
 * One validated route point holding coordinates, an optional elevation, a segment index, a name
 * and an optional instant as text; any invalid input throws IllegalArgumentException.
 */
package app.route;

import static java.lang.Math.min;

import java.time.Instant;
import java.time.format.DateTimeParseException;

public final class RoutePoint {
    public final double latitude;
    public final double longitude;
    public final double elevation;
    public final int segmentIndex;
    public final String name;
    public final String time;

    public RoutePoint(double latitude, double longitude, double elevation, int segmentIndex, String name) {
        this(latitude, longitude, elevation, segmentIndex, name, "");
    }

    public RoutePoint(double latitude, double longitude, double elevation, int segmentIndex, String name, String time) {
        // A NaN elevation means none and is allowed; any other value must be finite and lie within
        // -12,000 to 100,000 m.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) ||
            Math.abs(latitude) > 90 || Math.abs(longitude) > 180 || segmentIndex < 0 ||
            !Double.isNaN(elevation) &&
                (!Double.isFinite(elevation) || elevation < -12_000 || elevation > 100_000)) {
            throw new IllegalArgumentException("invalid_route_point");
        }
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.segmentIndex = segmentIndex;
        // A null name becomes empty, and names over 160 characters are cut.
        this.name = name == null ? "" : name.substring(0, min(name.length(), 160));
        String checkedTime = time == null ? "" : time.trim();
        if (checkedTime.length() > 64) throw new IllegalArgumentException("invalid_route_time");
        try {
            // A non-empty time must parse as an ISO-8601 instant and is stored in Instant.toString
            // form, so a trailing .000 fraction, for example, is dropped.
            this.time = checkedTime.isEmpty() ? "" : Instant.parse(checkedTime).toString();
        } catch (DateTimeParseException error) {
            throw new IllegalArgumentException("invalid_route_time", error);
        }
    }
}
