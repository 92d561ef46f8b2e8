// Stand-in for the coach service's run paths: uploaded runs are kept per user, one per client run
// id (an upload repeated after a lost answer gives the same run back), and listed newest first;
// the sports they may be are the activity capabilities; a run's owner publishes and revokes its
// public share link; /coach/encourage answers the live coaching line of a workout event.
package coachstub;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class RunEndpoints implements CoachStub.Endpoints {
    static final String RUNS = "/runs";
    /** The sports an uploaded run may be (its track points may come in several segments). */
    static final java.util.List<String> SPORTS = java.util.List.of("running", "cycling", "hiking", "mountaineering",
            "trail_running", "citywalk", "rowing");
    static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    @Override
    public void register(Routes r) {
        r.get("/runs/page", c -> page(c.owner(), c.query.get("limit"), c.query.get("since"), c.query.get("cursor"), c.query.get("sport_type")));
        r.get("/runs/by-client-id/{cid}", c -> Routes.found(byClientId(c.owner(), c.param("cid"))));
        r.post("/runs", c -> upload(c.owner(), c.json()));
        r.get("/v2/activities/capabilities", c -> new JSONObject().put("schema_version", 2)
                .put("segmented_tracks", true).put("sport_types", new JSONArray(SPORTS)));
        r.get("/me/runs", c -> recent(c.owner(), c.query.get("limit")));
        r.get("/runs/{id}/share", c -> share(c.owner(), c.param("id"), "GET"));
        r.post("/runs/{id}/share", c -> share(c.owner(), c.param("id"), "POST"));
        r.delete("/runs/{id}/share", c -> share(c.owner(), c.param("id"), "DELETE"));
        r.get("/runs/{id}", c -> Routes.found(Store.find(c.owner(), RUNS, c.param("id"))));
        r.patch("/runs/{id}", c -> Routes.found(Store.update(c.owner(), RUNS, c.param("id"), c.json(), true)));
        r.delete("/runs/{id}", c -> {
            Routes.found(Store.remove(c.owner(), RUNS, c.param("id")));
            Store.add(c.owner(), RUNS + "/deleted", new JSONObject().put("id", Long.parseLong(c.param("id"))));
            return null;
        });
        r.post("/coach/encourage", c -> encourage(c.owner(), c.json()));
    }

    /**
     * A live coaching line for a workout event posted during a run: kept once per client event id,
     * and answered with a short text made from the posted facts (event type, heart rate against the
     * max, pace).
     */
    static JSONObject encourage(long uid, JSONObject body) throws Exception {
        JSONObject facts = body.optJSONObject("facts");
        if (facts == null) facts = new JSONObject();
        String eventId = facts.optString("client_event_id", "");
        JSONArray seen = Store.list(uid, "/coach/encourage");
        JSONObject answer = null;
        for (int i = 0; i < seen.length() && !eventId.isEmpty(); i++) {
            if (eventId.equals(seen.getJSONObject(i).optString("client_event_id"))) answer = seen.getJSONObject(i);
        }
        if (answer == null) {
            String event = facts.optString("event_type", "");
            int hr = facts.optInt("current_hr", 0);
            int maxHr = facts.optInt("physiological_max_hr_bpm", 0);
            int pace = facts.optInt("avg_pace_s", 0);
            String text;
            String style;
            if ("hr_high".equals(event) || hr > 0 && maxHr > 0 && hr * 100 >= maxHr * 90) {
                text = "心率 " + (hr > 0 ? hr + " bpm" : "偏高") + "，放慢一点，调整呼吸。";
                style = "caution";
            } else if (pace > 0) {
                text = "平均配速 " + pace / 60 + "分" + String.format("%02d", pace % 60) + "秒，保持节奏。";
                style = "cheer";
            } else {
                text = "状态不错，继续保持。";
                style = "cheer";
            }
            answer = Store.add(uid, "/coach/encourage", new JSONObject().put("client_event_id", eventId)
                    .put("event_type", event).put("text", text).put("style", style).put("fallback", false));
        }
        return answer;
    }

    static JSONObject byClientId(long uid, String clientRunId) throws Exception {
        JSONArray runs = Store.list(uid, RUNS);
        for (int i = 0; i < runs.length(); i++) {
            if (clientRunId.equals(runs.getJSONObject(i).optString("client_run_id"))) return runs.getJSONObject(i);
        }
        return null;
    }

    /**
     * Keeps a finished run; 422 when its times or distance cannot be a run. A manual entry (source
     * "manual", typed in on the calendar) has no client run id and is a run unless it names its sport.
     */
    static Object upload(long uid, JSONObject body) throws Exception {
        String clientRunId = body.optString("client_run_id", "");
        boolean manual = "manual".equals(body.optString("source")) && clientRunId.isEmpty();
        if (manual && !body.has("sport_type")) body.put("sport_type", "running");
        if (!manual && !clientRunId.matches("android-run-[0-9a-z]+-[0-9a-z]+")) return Reply.error(422, "client_run_id");
        Instant started;
        Instant ended;
        try {
            started = Instant.parse(body.getString("started_at"));
            ended = Instant.parse(body.getString("ended_at"));
        } catch (Exception e) {
            return Reply.error(422, "started_at/ended_at");
        }
        long duration = body.optLong("duration_s", -1);
        if (ended.isBefore(started) || duration <= 0 || duration > ended.getEpochSecond() - started.getEpochSecond() + 5) {
            return Reply.error(422, "duration_s");
        }
        if (!SPORTS.contains(body.optString("sport_type", ""))) return Reply.error(422, "sport_type");
        Object distance = body.opt("distance_m");
        if (distance != JSONObject.NULL && (!(distance instanceof Number) || ((Number) distance).doubleValue() < 0)) {
            return Reply.error(422, "distance_m");
        }
        JSONObject existing = manual ? null : byClientId(uid, clientRunId);
        if (existing != null) return existing;
        return Store.add(uid, RUNS, body);
    }

    /**
     * The newest runs first; since keeps those started at or after it, sport_type those of that
     * sport. The cursor (next_cursor of the page before, null on the last page) is the count of
     * runs already given.
     */
    static JSONObject page(long uid, String limit, String since, String cursor, String sport) throws Exception {
        JSONArray runs = Store.list(uid, RUNS);
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            if (since != null && !since.isEmpty() && run.optString("started_at").compareTo(since) < 0) continue;
            if (sport != null && !sport.isEmpty() && !sport.equals(run.optString("sport_type"))) continue;
            items.add(run);
        }
        items.sort((a, b) -> b.optString("started_at").compareTo(a.optString("started_at")));
        int n = limit == null ? 20 : Math.max(1, Integer.parseInt(limit));
        int from = cursor == null ? 0 : Integer.parseInt(cursor);
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(from + n, items.size()); i++) out.put(items.get(i));
        boolean more = items.size() > from + n;
        return new JSONObject().put("items", out).put("has_more", more)
                .put("next_cursor", more ? (Object) String.valueOf(from + n) : JSONObject.NULL);
    }

    /** The user's runs, newest first (at most limit, 20 by default), with the facts a comparison reads. */
    static JSONArray recent(long uid, String limit) throws Exception {
        JSONArray items = page(uid, limit, null, null, null).getJSONArray("items");
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject run = items.getJSONObject(i);
            JSONObject item = new JSONObject().put("indoor", run.optBoolean("indoor"));
            for (String key : new String[] {"id", "started_at", "sport_type", "workout_type", "avg_pace_s", "duration_s", "distance_m", "avg_hr"}) {
                item.put(key, run.opt(key));
            }
            out.put(item);
        }
        return out;
    }

    /**
     * The public link of one of the user's runs: GET gives its token (null when not published), POST
     * publishes it (the same token while it stands), DELETE revokes it. Another user's run is 404.
     */
    static JSONObject share(long uid, String runId, String method) throws Exception {
        Routes.found(Store.find(uid, RUNS, runId));
        String name = RUNS + "/" + runId + "/share";
        JSONObject doc = Store.doc(uid, name);
        if (method.equals("DELETE")) {
            Store.putDoc(uid, name, new JSONObject());
            return new JSONObject().put("ok", true);
        }
        if (method.equals("POST") && !doc.has("token")) {
            byte[] bytes = new byte[24];
            RANDOM.nextBytes(bytes);
            doc = Store.putDoc(uid, name, new JSONObject().put("token", java.util.Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(bytes)).put("created_at", Store.now()));
        }
        return new JSONObject().put("run_id", Long.parseLong(runId)).put("token", doc.opt("token") == null ? JSONObject.NULL : doc.get("token"));
    }
}
