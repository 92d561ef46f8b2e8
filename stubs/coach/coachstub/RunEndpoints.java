// Stand-in for the coach service's run paths: uploaded runs are kept per user, one per client run
// id (an upload repeated after a lost answer gives the same run back), and listed newest first.
package coachstub;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class RunEndpoints implements CoachStub.Endpoints {
    static final String RUNS = "/runs";

    @Override
    public void register(Routes r) {
        r.get("/runs/page", c -> page(c.owner(), c.query.get("limit"), c.query.get("since")));
        r.get("/runs/by-client-id/{cid}", c -> Routes.found(byClientId(c.owner(), c.param("cid"))));
        r.post("/runs", c -> upload(c.owner(), c.json()));
        r.get("/runs/{id}", c -> Routes.found(Store.find(c.owner(), RUNS, c.param("id"))));
        r.patch("/runs/{id}", c -> Routes.found(Store.update(c.owner(), RUNS, c.param("id"), c.json(), true)));
        r.delete("/runs/{id}", c -> {
            Routes.found(Store.remove(c.owner(), RUNS, c.param("id")));
            return null;
        });
    }

    static JSONObject byClientId(long uid, String clientRunId) throws Exception {
        JSONArray runs = Store.list(uid, RUNS);
        for (int i = 0; i < runs.length(); i++) {
            if (clientRunId.equals(runs.getJSONObject(i).optString("client_run_id"))) return runs.getJSONObject(i);
        }
        return null;
    }

    /** Keeps a finished run; 422 when its times or distance cannot be a run. */
    static Object upload(long uid, JSONObject body) throws Exception {
        String clientRunId = body.optString("client_run_id", "");
        if (!clientRunId.matches("android-run-[0-9a-z]+-[0-9a-z]+")) return Reply.error(422, "client_run_id");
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
        if (body.optString("sport_type", "").isEmpty()) return Reply.error(422, "sport_type");
        Object distance = body.opt("distance_m");
        if (distance != JSONObject.NULL && (!(distance instanceof Number) || ((Number) distance).doubleValue() < 0)) {
            return Reply.error(422, "distance_m");
        }
        JSONObject existing = byClientId(uid, clientRunId);
        if (existing != null) return existing;
        return Store.add(uid, RUNS, body);
    }

    /** The newest runs first; since keeps those started at or after it. */
    static JSONObject page(long uid, String limit, String since) throws Exception {
        JSONArray runs = Store.list(uid, RUNS);
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            if (since != null && !since.isEmpty() && run.optString("started_at").compareTo(since) < 0) continue;
            items.add(run);
        }
        items.sort((a, b) -> b.optString("started_at").compareTo(a.optString("started_at")));
        int n = limit == null ? 20 : Math.max(1, Integer.parseInt(limit));
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(n, items.size()); i++) out.put(items.get(i));
        return new JSONObject().put("items", out).put("has_more", items.size() > n);
    }
}
