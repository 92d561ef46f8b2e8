/*
 * Cuts a GPS track into one-kilometre pace splits. Callers feed consecutive point pairs to
 * addSegment, which adds distance and elapsed time to splitDistance and splitElapsed and appends a
 * full SplitRecord each time 1000 m is crossed. buildSplits returns the finished splits plus any
 * partial last split. addSegment and buildSplits cast splits to a list, so they expect an instance
 * made by the no-argument constructor.
 */
package com.example.relay_apk.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class PaceSplitter {
    // Holds the list of finished splits, or the text passed to the second constructor.
    public final Serializable splits;
    /**
     * Metres accumulated toward the current unfinished split; it is below 1000 whenever addSegment
     * returns.
     */
    public double splitDistance;
    /**
     * Milliseconds accumulated for the current split, including time spent standing still.
     */
    public double splitElapsed;

    public PaceSplitter() {
        splits = new ArrayList<>();
    }

    public PaceSplitter(double splitDistance, double splitElapsed, String text) {
        this.splits = text;
        this.splitDistance = splitDistance;
        this.splitElapsed = splitElapsed;
    }

    @SuppressWarnings("unchecked")
    public void addSegment(GeoPoint previous, GeoPoint current) {
        // Pairs from different laps, phases or segments are ignored, so the gap between them adds
        // neither distance nor time.
        if (previous == null || current == null || previous.lap != current.lap
                || previous.phaseIndex != current.phaseIndex
                || !Objects.equals(previous.segment, current.segment)) {
            return;
        }
        // Equal or backwards timestamps are skipped, which also keeps delta positive for the speed
        // division below.
        if (current.timestamp <= previous.timestamp) {
            return;
        }
        long delta = current.timestamp - previous.timestamp;
        // Gaps longer than 15 s are dropped entirely; neither their distance nor their time is
        // counted.
        if (delta > 15_000) {
            return;
        }
        double distance = distance(previous, current);
        double speed = distance / (delta / 1000.0);
        // Speed is in metres per second. Steps faster than 15 m/s (54 km/h) are discarded, as are
        // non-finite distances.
        if (!Double.isFinite(distance) || distance < 0 || speed > 15) {
            return;
        }
        // Standing still adds time but no distance, so it slows the current split.
        if (distance == 0) {
            splitElapsed += delta;
            return;
        }
        double remainingDistance = distance;
        double remainingElapsed = delta;
        while (remainingDistance > 0) {
            double capacity = 1_000.0 - splitDistance;
            // The 1e-9 slack means a segment that ends within a nanometre of the boundary still
            // closes the split, instead of leaving a near-zero remainder.
            if (remainingDistance + 1e-9 < capacity) {
                splitDistance += remainingDistance;
                splitElapsed += remainingElapsed;
                return;
            }
            // Time is shared out in proportion to distance. Example: with 950 m already done and a
            // 100 m step over 10 000 ms, capacity is 50 and fraction is 0.5, so 5 000 ms closes
            // the split and 50 m with 5 000 ms carry into the next one.
            double fraction = capacity / remainingDistance;
            double elapsedForSplit = remainingElapsed * fraction;
            splitElapsed += elapsedForSplit;
            List<SplitRecord> list = (List<SplitRecord>) splits;
            list.add(new SplitRecord(
                    1_000.0,
                    list.size() + 1,
                    Math.round(splitElapsed),
                    true));
            // Math.max keeps floating-point subtraction from leaving a slightly negative
            // remainder.
            remainingDistance = Math.max(0, remainingDistance - capacity);
            remainingElapsed = Math.max(0, remainingElapsed - elapsedForSplit);
            splitDistance = 0;
            splitElapsed = 0;
        }
    }

    @SuppressWarnings("unchecked")
    public List<SplitRecord> buildSplits() {
        List<SplitRecord> list = new ArrayList<>((List<SplitRecord>) splits);
        // A trailing partial split under 20 m is left out. The record is added to a copy, so the
        // running split keeps accumulating afterwards.
        if (splitDistance >= 20) {
            list.add(new SplitRecord(
                    splitDistance,
                    list.size() + 1,
                    Math.round(splitElapsed),
                    false));
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Uses the haversine great-circle distance in metres on a sphere of radius 6 371 km. h is
     * clamped to [0, 1] so that rounding cannot push asin outside its domain.
     */
    private static double distance(GeoPoint a, GeoPoint b) {
        double earth = 6_371_000;
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return earth * 2 * Math.asin(Math.sqrt(Math.min(1, Math.max(0, h))));
    }
}
