/*
 * Records the points of one drawn stroke: begin starts it, addPoint filters and appends, finish
 * returns latitude-longitude pairs, and cancel discards everything. A point is dropped when it is
 * under 0.2 m from the previous point, or, unless forced, under minDistancePx on screen. Reaching
 * maxPoints marks the stroke overflowed, and finish then clears it and throws.
 */
package app.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StrokeRecorder {
    public final ArrayList<StrokePoint> points = new ArrayList<>();
    public final float minDistancePx;
    public boolean active;
    public boolean overflowed;
    public long baseRevision;
    public int maxPoints;

    public StrokeRecorder(float minDistancePx) {
        if (!Float.isFinite(minDistancePx) || minDistancePx <= 0f) {
            throw new IllegalArgumentException("invalid_stroke_sampling");
        }
        this.minDistancePx = minDistancePx;
    }

    /**
     * Cancels any earlier stroke first. A negative maxPoints becomes 0, so even the forced first
     * point overflows.
     */
    public void begin(long baseRevision, int maxPoints, double latitude, double longitude, float xPx, float yPx) {
        cancel();
        // Constructed only for the constructor's checks; the instance is discarded.
        new RoutePoint(latitude, longitude, Double.NaN, 0, "");
        if (!Float.isFinite(xPx) || !Float.isFinite(yPx)) {
            throw new IllegalArgumentException("invalid_stroke_pixel");
        }
        this.baseRevision = baseRevision;
        this.maxPoints = Math.max(0, maxPoints);
        active = true;
        addPoint(latitude, longitude, xPx, yPx, true);
    }

    public void addPoint(double latitude, double longitude, float xPx, float yPx, boolean force) {
        if (!active || overflowed) return;
        // Constructed only for the constructor's checks; the instance is discarded.
        new RoutePoint(latitude, longitude, Double.NaN, 0, "");
        if (!Float.isFinite(xPx) || !Float.isFinite(yPx)) {
            throw new IllegalArgumentException("invalid_stroke_pixel");
        }
        if (!points.isEmpty()) {
            StrokePoint last = points.get(points.size() - 1);
            // The ground-distance check applies even to forced points. Example with minDistancePx
            // 8: a last point at pixel (0,0) and a new one at (3,4) are 5 apart, so the new point
            // is dropped unless forced.
            if (Route.distanceMeters(last.latitude, last.longitude, latitude, longitude) < 0.2) return;
            if (!force && Math.hypot(xPx - last.xPx, yPx - last.yPx) < minDistancePx) return;
        }
        if (points.size() >= maxPoints) {
            overflowed = true;
            return;
        }
        points.add(new StrokePoint(latitude, longitude, xPx, yPx));
    }

    public List<double[]> finish(double latitude, double longitude, float xPx, float yPx) {
        if (!active) return Collections.emptyList();
        // The end point is added as forced, and recording stops whether the call returns or
        // throws.
        addPoint(latitude, longitude, xPx, yPx, true);
        active = false;
        if (overflowed) {
            points.clear();
            throw new IllegalArgumentException("最多添加 2000 个点；这一笔未保存");
        }
        ArrayList<double[]> result = new ArrayList<>();
        for (StrokePoint point : points) result.add(new double[]{point.latitude, point.longitude});
        points.clear();
        return result;
    }

    public void cancel() {
        active = false;
        overflowed = false;
        points.clear();
    }

}
