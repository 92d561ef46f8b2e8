/*
 * Feeds hand-built coach plan JSON to PlanJson.parsePlanResponse and PlanJson.parseSession. A
 * valid schema-2 session yields a PlanSession with its stages, plus notes and a description
 * derived from its fields. A broken session or an inconsistent response makes the parse throw
 * PlanException instead of returning part of the plan.
 */
package app.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.coach.PlanResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plan JSON the coach service sends: what a plan screen may show and start, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class PlanJsonTest {

    /**
     * A valid schema-2 easy run: a target of 1800 s in heart zone 2 only, and two stages ordered 0
     * and 1, the warm-up by time and the work stage by distance; each test breaks one field of a
     * fresh copy.
     */
    private static JSONObject session(String id) throws Exception {
        return new JSONObject().put("schema_version", 2).put("plan_id", "plan_7").put("plan_session_id", id)
                .put("revision", 3).put("scheduled_date", "2025-03-10").put("status", "accepted")
                .put("type", "easy").put("sport_type", "running")
                .put("target", new JSONObject().put("duration_sec", 1800).put("heart_zone_min", 2).put("heart_zone_max", 2))
                .put("stages", new JSONArray()
                        .put(new JSONObject().put("stage_id", "stg_000000000000000000000001").put("order", 0)
                                .put("type", "warmup").put("duration_sec", 300))
                        .put(new JSONObject().put("stage_id", "stg_000000000000000000000002").put("order", 1)
                                .put("type", "work").put("distance_m", 5000)));
    }

    /**
     * Wraps the sessions in a plan whose plan_id, plan_7, matches the one each session carries.
     */
    private static String response(JSONObject... sessions) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject s : sessions) list.put(s);
        return new JSONObject().put("plan", new JSONObject().put("plan_id", "plan_7").put("sessions", list)).toString();
    }

    @Test
    public void executableSessionIsReadWithItsStagesAndTarget() throws Exception {
        PlanResponse plan = PlanJson.parsePlanResponse(response(session("ps_000000000000000000000001")));
        PlanSession s = plan.sessions.get(0);
        assertEquals(2, s.stages.size());
        assertTrue(s.hasStages());
        // Notes come from the target: 1800 s gives 30 分钟 and a zone range of 2 to 2 gives the
        // single Z2; with no title, type easy gives the description 轻松跑.
        assertEquals("30 分钟 · 心率 Z2", s.notes);
        assertEquals("轻松跑", s.description);
        // A response without launch_blocked_reason leaves the reason null.
        assertEquals(null, plan.launchBlockedReason);
    }

    @Test
    public void aLongRunWithoutTitleIsNamedALongRun() throws Exception {
        assertEquals("长距离跑", PlanJson.parseSession(session("ps_000000000000000000000001").put("type", "long")).description);
    }

    @Test
    public void brokenSessionsAreRefused() throws Exception {
        // stages must be numbered from zero without gaps
        JSONObject gap = session("ps_000000000000000000000001");
        // Orders 0 and 2 leave index 1 unfilled.
        gap.getJSONArray("stages").getJSONObject(1).put("order", 2);
        assertThrows(PlanException.class, () -> PlanJson.parseSession(gap));
        // an executable (version 2) session needs stages
        JSONObject noStages = session("ps_000000000000000000000001");
        noStages.remove("stages");
        // Only the stages are removed, so their absence alone fails the session.
        assertThrows(PlanException.class, () -> PlanJson.parseSession(noStages));
        // a reversed pace range
        JSONObject pace = session("ps_000000000000000000000001");
        // The minimum pace of 400 s/km is above the maximum of 300.
        pace.getJSONObject("target").put("pace_min_sec_per_km", 400).put("pace_max_sec_per_km", 300);
        assertThrows(PlanException.class, () -> PlanJson.parseSession(pace));
        // a hike may only be a free hike or rest
        JSONObject hike = session("ps_000000000000000000000001").put("sport_type", "hiking");
        // Only sport_type changes, so the easy type is what makes this hiking session invalid.
        assertThrows(PlanException.class, () -> PlanJson.parseSession(hike));
        // a non-canonical date
        JSONObject date = session("ps_000000000000000000000001").put("scheduled_date", "2025-3-10");
        assertThrows(PlanException.class, () -> PlanJson.parseSession(date));
    }

    @Test
    public void inconsistentResponsesAreRefusedWhole() throws Exception {
        // the same session twice
        assertThrows(PlanException.class, () -> PlanJson.parsePlanResponse(
                response(session("ps_000000000000000000000001"), session("ps_000000000000000000000001"))));
        // a session of another plan
        assertThrows(PlanException.class, () -> PlanJson.parsePlanResponse(
                response(session("ps_000000000000000000000001").put("plan_id", "plan_8"))));
        // a launch block reason that is not a plain code
        assertThrows(PlanException.class, () -> PlanJson.parsePlanResponse(
                new JSONObject().put("plan", JSONObject.NULL).put("launch_blocked_reason", "Pain!").toString()));
    }
}
