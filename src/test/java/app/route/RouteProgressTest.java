/*
 * Calls RouteProgress.update and RunningRouteState.applyCommand directly on an 11-point line.
 * update matches each usable fix to progress along the route and flags leaving it. applyCommand
 * carries out a RETURN once for a given revision and command id.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteProgressTest {

    /** About 1112 m due north along longitude 120. */
    private static Route northRoute() {
        ArrayList<RoutePoint> points = new ArrayList<>();
        // Eleven points 0.001° apart give ten segments of about 111.2 m each.
        for (int i = 0; i <= 10; i++) points.add(new RoutePoint(30.0 + i * 0.001, 120.0, Double.NaN, 0, ""));
        return new Route("north", points);
    }

    @Test
    public void progressFollowsFixesAndOffRouteNeedsFourSeconds() {
        RouteProgress progress = new RouteProgress(northRoute());
        MatchResult on = progress.update(30.0045, 120.0, 10f, 1_000, 1_000);
        assertTrue(on.valid);
        assertFalse(on.offRoute);
        // 30.0045 is 4.5 segments in: 4.5 × 111.2 ≈ 500.4 m.
        assertEquals(500.4, on.progressMeters, 1.0);

        // About 96 m east of the line: off only after 4 s above the threshold, progress kept.
        assertFalse(progress.update(30.005, 120.001, 10f, 2_000, 2_000).offRoute);
        // Four seconds after the first off fix; progress is held at 500.4 m rather than moved to
        // the off-line fix's latitude.
        MatchResult off = progress.update(30.005, 120.001, 10f, 6_000, 6_000);
        assertTrue(off.offRoute);
        assertEquals(500.4, off.progressMeters, 1.0);

        MatchResult back = progress.update(30.006, 120.0, 10f, 7_000, 7_000);
        assertFalse(back.offRoute);
        // Back on the line at 6 segments: 6 × 111.2 ≈ 667.2 m.
        assertEquals(667.2, back.progressMeters, 1.0);

        // A fix that is not newer, too old or too inaccurate is not used.
        assertFalse(progress.update(30.007, 120.0, 10f, 7_000, 7_000).valid);
        // The two stamps differ by 12 s, which makes the fix too old.
        assertFalse(progress.update(30.007, 120.0, 10f, 8_000, 20_000).valid);
        assertFalse(progress.update(30.007, 120.0, 80f, 9_000, 9_000).valid);
        assertEquals(667.2, progress.progressMeters, 1.0);
    }

    @Test
    public void returnCommandIsIdempotentAndChecksRevision() {
        RunningRouteState state = new RunningRouteState("u1", "s1", "r1", northRoute());
        // Four fixes from 30.0 to 30.0015, one second apart.
        for (int i = 0; i < 4; i++) state.onLocation(30.0 + i * 0.0005, 120.0, 5f, 1_000 + i * 1_000L, 1_000 + i * 1_000L);

        // Revision 7 is refused as stale, while revision 1 below is carried out.
        RouteFileInfo stale = state.applyCommand("u1", "s1", "r1", 7, "c0", "RETURN", 0);
        assertFalse(stale.complete);
        RouteFileInfo first = state.applyCommand("u1", "s1", "r1", 1, "c1", "RETURN", 0);
        assertTrue(first.complete);
        assertEquals(2, first.sizeBytes);
        // The same revision and command id again is answered as complete instead of being refused.
        RouteFileInfo again = state.applyCommand("u1", "s1", "r1", 1, "c1", "RETURN", 0);
        assertTrue(again.complete && again.favorite);
        // A RESUME that reuses command id c1 is not carried out, so the state stays returning.
        assertFalse(state.applyCommand("u1", "s1", "r1", 2, "c1", "RESUME", 0).complete);
        assertTrue(state.returning);
        // The return route has one point per fix and starts at the latest one, 30.0015.
        assertEquals(4, state.activeRoute.points.size());
        assertEquals(30.0015, state.activeRoute.points.get(0).latitude, 1e-9);
    }
}
