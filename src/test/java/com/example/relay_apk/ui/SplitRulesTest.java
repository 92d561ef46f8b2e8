package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** Splits of a recorded track: full kilometres with their times, and the fastest half kilometre. */
public class SplitRulesTest {

    // ~0.0009 degrees of latitude is ~100 m.
    private static final double STEP = 0.0009;

    @Test
    public void paceSplitterCutsFullKilometresAndSharesTimeByDistance() {
        PaceSplitter splitter = new PaceSplitter();
        long t = 0;
        double lat = 30.0;
        // 25 steps of ~100 m every 10 s at one pace: 2 full km and a ~0.5 km tail.
        for (int i = 0; i < 25; i++) {
            GeoPoint a = new GeoPoint(0, 0, null, t, lat, 120.0);
            GeoPoint b = new GeoPoint(0, 0, null, t + 10_000, lat + STEP, 120.0);
            splitter.addSegment(a, b);
            t += 10_000;
            lat += STEP;
        }
        List<SplitRecord> splits = splitter.buildSplits();
        assertEquals(3, splits.size());
        assertTrue(splits.get(0).complete);
        assertEquals(1000.0, splits.get(0).distanceMeters, 1e-6);
        // ~100 m per 10 s is ~100 s per km.
        assertEquals(100.0, splits.get(0).elapsedMs / 1000.0, 1.5);
        assertFalse(splits.get(2).complete);
        // A step faster than 15 m/s and a gap over 15 s add nothing.
        splitter.addSegment(new GeoPoint(0, 0, null, t, lat, 120.0), new GeoPoint(0, 0, null, t + 1_000, lat + STEP, 120.0));
        splitter.addSegment(new GeoPoint(0, 0, null, t, lat, 120.0), new GeoPoint(0, 0, null, t + 20_000, lat + STEP, 120.0));
        assertEquals(splits.get(2).distanceMeters, splitter.splitDistance, 1e-6);
    }

    @Test
    public void kmSplitTrackerKeepsTheFastestHalfKilometre() {
        KmSplitTracker tracker = new KmSplitTracker();
        double lat = 30.0;
        long t = 0;
        // 1 km at ~100 m per 30 s, then 1 km at ~100 m per 20 s.
        for (int i = 0; i < 20; i++) {
            long dt = i < 10 ? 30_000 : 20_000;
            tracker.addSegment(new GeoPoint2(1, 0, t, lat, 120.0, 150), new GeoPoint2(1, 0, t + dt, lat + STEP, 120.0, 150));
            t += dt;
            lat += STEP;
        }
        tracker.buildSummary();
        assertNotNull(tracker.bestSplit);
        assertEquals(18.0, tracker.bestSplit.speedKph, 0.5);
        assertEquals(Integer.valueOf(150), tracker.bestSplit.heartRate);
        // A break between segments closes the split instead of bridging it.
        KmSplitTracker broken = new KmSplitTracker();
        broken.addSegment(new GeoPoint2(1, 0, 0, 30.0, 120.0, null), new GeoPoint2(1, 1, 10_000, 30.0 + STEP, 120.0, null));
        assertEquals(0.0, broken.totalDistance, 0.0);
    }
}
