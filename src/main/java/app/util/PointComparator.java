package app.util;

import app.geo.GeoPoint2;
import app.ui4.RouteRecord;

import java.util.Comparator;

/**
 * Orders track points (kind 4: by segment, then by time within a segment) and run records (kinds 6
 * and 7: newest start first, then the higher local and server ids first).
 */
public final class PointComparator implements Comparator<Object> {
    public final int kind;

    public PointComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        if (kind == 6 || kind == 7) {
            RouteRecord x = (RouteRecord) first;
            RouteRecord y = (RouteRecord) second;
            int byStart = Long.compare(y.steps, x.steps);
            if (byStart != 0) return byStart;
            int byLocal = Long.compare(y.startTime, x.startTime);
            return byLocal != 0 ? byLocal : Long.compare(y.endTime, x.endTime);
        }
        GeoPoint2 a = (GeoPoint2) first;
        GeoPoint2 b = (GeoPoint2) second;
        int bySegment = Integer.compare(a.accuracyLevel, b.accuracyLevel);
        return bySegment != 0 ? bySegment : Long.compare(a.timeMillis, b.timeMillis);
    }
}
