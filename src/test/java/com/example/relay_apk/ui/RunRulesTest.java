package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.relay_apk.run.RunRecordingService;

import org.junit.Test;

/** The rules a recorded run rests on: track continuity, splits and pace. */
public class RunRulesTest {

    // ~0.0009 degrees of latitude is ~100 m.
    private static final double STEP = 0.0009;

    @Test
    public void jumpFilterKeepsPlausibleStepsAndBreaksOnJumpsGapsAndPauses() {
        GpsJumpFilter filter = new GpsJumpFilter();
        assertFalse("first fix", filter.filterFix(1, 0L, 30.0, 120.0, 10));
        // 100 m in 10 s with 10 m accuracy: allowed 10*10+5 = 105 m.
        assertFalse(filter.filterFix(1, 10_000L, 30.0 + STEP, 120.0, 10));
        // 100 m in 2 s: allowed 25 m, so the track breaks.
        assertTrue(filter.filterFix(1, 12_000L, 30.0 + 2 * STEP, 120.0, 10));
        // More than 15 s since the last fix breaks the track too.
        assertTrue(filter.filterFix(1, 30_000L, 30.0 + 2 * STEP, 120.0, 10));
        // A change of source breaks it.
        assertTrue(filter.filterFix(2, 31_000L, 30.0 + 2 * STEP, 120.0, 10));
        filter.paused = true;
        assertTrue("the first fix after a pause starts a new segment", filter.filterFix(2, 32_000L, 30.0 + 2 * STEP, 120.0, 10));
        assertFalse(filter.filterFix(2, 33_000L, 30.0 + 2 * STEP, 120.0, 10));
    }

    @Test
    public void paceIsSecondsPerKilometreAndUnknownBelowTenMetres() {
        assertEquals(Integer.valueOf(300), RunRecordingService.paceSecPerKm(1000.0, 300L));
        assertEquals(Integer.valueOf(330), RunRecordingService.paceSecPerKm(5000.0, 1650L));
        assertNull(RunRecordingService.paceSecPerKm(9.0, 60L));
        assertNull(RunRecordingService.paceSecPerKm(1000.0, 0L));
        assertEquals("5'30\" /km", RunActivity.formatPace(330));
        assertEquals("--'--\" /km", RunActivity.formatPace(-1));
    }
}
