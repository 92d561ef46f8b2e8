package app.device;

import java.util.ArrayList;
import java.util.List;

/**
 * A route's Web Mercator geometry for the HUD, cached per Route: its hash, segments of [x, y]
 * points (x in radians from originLng), the bounds, whether it spans too wide to draw (wraps),
 * and the last projection onto the HUD frame with the bounds it was made for.
 */
public final class RouteGeometry {
    public final String hash;
    public final ArrayList<ArrayList<double[]>> segments;
    public final double originLng;
    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;
    public final boolean wraps;
    public List<List<PlanarPoint>> cachedPoints;
    public double cachedMinX;
    public double cachedMaxX;
    public double cachedMinY;
    public double cachedMaxY;
    public boolean cachedOverflow;

    public RouteGeometry(String hash, ArrayList<ArrayList<double[]>> segments, double originLng, double minX,
                         double maxX, double minY, double maxY, boolean wraps) {
        this.hash = hash;
        this.segments = segments;
        this.originLng = originLng;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.wraps = wraps;
    }
}
