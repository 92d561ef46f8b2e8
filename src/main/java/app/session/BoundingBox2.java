/*
 * Immutable labelled box with a zoom level and a list of point ids.
 */
package app.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BoundingBox2 {
    public final String label; public final double west, south, east, north; public final int zoom;
    public final List<Long> points;
    public BoundingBox2(double[] bounds, int zoom, ArrayList<Long> points, String label) {
        // Bounds are read as west, south, east, north, so the array needs at least four elements;
        // the point list is copied, so later edits by the caller never show here.
        this.west=bounds[0]; this.south=bounds[1]; this.east=bounds[2]; this.north=bounds[3];
        this.zoom = zoom; this.points = Collections.unmodifiableList(new ArrayList<>(points)); this.label = label;
    }
}
