package recap;

import java.util.ArrayList;
import java.util.List;

/** A recap chart ready to draw: its continuous segments of {x, y} points and their bounds. */
public final class GlassesData {
    public final List<double[][]> segments;
    public final double minX, maxX, minY, maxY;

    public GlassesData(List<double[][]> segments, double minX, double maxX, double minY, double maxY) {
        this.segments = segments;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /** Closes the running segment: its points become one segment and the list starts empty again. */
    public static void addSegment(List<double[][]> segments, ArrayList<double[]> points) {
        if (points.isEmpty()) return;
        segments.add(points.toArray(new double[0][]));
        points.clear();
    }
}
