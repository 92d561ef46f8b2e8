package app.recap;

import java.util.List;

/** Segment list with its closed flag and total point count. */
public final class SegmentList {
    public final List segments;
    public final int pointCount;
    public final boolean closed;

    /** Builds from a list of polylines and a closed flag. */
    public SegmentList(List segments, boolean closed) {
        this.closed = closed;
        this.segments = segments;
        int points = 0;
        // Counted once here, so later list changes are not reflected. An empty list gives 0, and a
        // null polyline throws.
        for (List polyline : (List<List>) segments) points += polyline.size();
        this.pointCount = points;
    }
}
