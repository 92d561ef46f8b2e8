/*
 * Each onLocation call feeds a fix into RunningRouteState. buildProgress then reports only for the
 * owner the state was made with, and its prompt text changes with the state.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Progress along a GPX route from fed fixes: remaining distance, off-route after 4 s, bad fixes, the end. */
@RunWith(RobolectricTestRunner.class)
public class RouteProgressRulesTest {

    @Test
    public void fixesMoveProgressAndLeavingTheRouteIsReported() throws Exception {
        // 1112 m straight north along 120.15°E.
        Route route = RouteUtils.parseGpx(new ByteArrayInputStream(("<gpx><trk><name>北线</name><trkseg>"
                + "<trkpt lat=\"30.2500\" lon=\"120.15\"/><trkpt lat=\"30.2550\" lon=\"120.15\"/>"
                + "<trkpt lat=\"30.2600\" lon=\"120.15\"/></trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8)));
        RunningRouteState state = new RunningRouteState("user:7", "s1", "r1", route);

        // 0.0025° north of the start is a quarter of the line: 1112 × 0.25 ≈ 278 m done and 834 m
        // left.
        state.onLocation(30.2525, 120.15, 5f, 1_000, 1_000);
        RouteRecord progress = state.buildProgress("user:7", "s1", 1_000, true);
        assertTrue(progress.valid);
        assertEquals(278, progress.progressMeters, 3);
        assertEquals(834, progress.remainingMeters, 3);
        assertEquals("沿 GPX 参考线前进", progress.prompt);

        // 100 m east of the line: off route only once it lasts 4 s.
        for (long t = 2_000; t <= 5_000; t += 1_000) state.onLocation(30.2530, 120.15104, 5f, t, t);
        assertFalse(state.buildProgress("user:7", "s1", 5_000, true).offRoute);
        // At 6 000 ms the fixes have been away for 4 s.
        state.onLocation(30.2531, 120.15104, 5f, 6_000, 6_000);
        progress = state.buildProgress("user:7", "s1", 6_000, true);
        assertTrue(progress.offRoute);
        assertEquals("已偏离参考 GPX，请核对地图", progress.prompt);

        // A single fix back on the line clears the flag at once.
        state.onLocation(30.2532, 120.15, 5f, 7_000, 7_000);
        assertFalse(state.buildProgress("user:7", "s1", 7_000, true).offRoute);

        // A fix worse than 60 m pauses the guidance; another owner gets nothing.
        state.onLocation(30.2533, 120.15, 80f, 8_000, 8_000);
        assertEquals("等待可靠手机定位，路线提示已暂停", state.buildProgress("user:7", "s1", 8_000, true).prompt);
        assertEquals(null, state.buildProgress("user:8", "s1", 8_000, true));

        // 0.00005° short of the end is about 6 m.
        state.onLocation(30.25995, 120.15, 5f, 9_000, 9_000);
        progress = state.buildProgress("user:7", "s1", 9_000, true);
        assertEquals("已接近 GPX 终点", progress.prompt);
        assertTrue(progress.remainingMeters < 15);
    }
}
