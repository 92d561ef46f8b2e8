package app.util;

import app.geo.GeoPoint2;

import java.util.Comparator;

/** Orders track points; kind 4 sorts by segment, then by time within a segment. */
public final class PointComparator implements Comparator<Object> {
    public final int kind;

    public PointComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        GeoPoint2 a = (GeoPoint2) first;
        GeoPoint2 b = (GeoPoint2) second;
        int bySegment = Integer.compare(a.accuracyLevel, b.accuracyLevel);
        return bySegment != 0 ? bySegment : Long.compare(a.timeMillis, b.timeMillis);
    }
}
