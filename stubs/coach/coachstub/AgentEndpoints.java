// Stand-in for the coach service's agent sessions: the app sends its coach operations (chat, plan,
// readiness, nutrition, companion ...) as turns of an agent session; each turn is answered by the
// plain endpoint of that operation, and its answer comes back as the receipt's data.
package coachstub;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AgentEndpoints implements CoachStub.Endpoints {
    /** Each operation's plain endpoint; "{name}" parts come from the turn's context. */
    static final Map<String, String[]> OPERATIONS = new HashMap<>();

    static void op(String action, String method, String path) {
        OPERATIONS.put(action, new String[] {method, path});
    }

    static {
        op("chat.text", "POST", "/coach/chat");
        op("chat.voice", "POST", "/coach/chat-once");
        op("chat.history", "GET", "/coach/chat-history");
        op("chat.feedback", "POST", "/coach/chat/{message_id}/feedback");
        op("chat.report", "POST", "/coach/chat/{message_id}/report");
        op("workout.observe", "POST", "/coach/encourage");
        op("workout.review", "POST", "/runs/{run_id}/coach-review");
        op("readiness.check", "POST", "/coach/readiness");
        op("workout.feedback", "POST", "/coach/readiness");
        op("readiness.latest", "GET", "/coach/readiness/latest");
        op("readiness.adapt", "POST", "/coach/plan/sessions/{plan_session_id}/readiness-adaptation");
        op("plan.read", "GET", "/coach/plan");
        op("plan.today", "GET", "/coach/plan/today");
        op("plan.context", "GET", "/coach/plan/drafts/context");
        op("plan.draft", "POST", "/coach/plan/drafts");
        op("plan.draft.read", "GET", "/coach/plan/drafts/{draft_id}");
        op("plan.draft.delete", "DELETE", "/coach/plan/drafts/{draft_id}");
        op("plan.refine", "POST", "/coach/plan/drafts/{draft_id}/refine");
        op("plan.adopt", "POST", "/coach/plan/drafts/{draft_id}/adopt");
        op("plan.week.read", "GET", "/coach/plan/weeks/{week_start}");
        op("plan.session.action", "POST", "/coach/plan/sessions/{plan_session_id}/action");
        op("plan.preset.read", "GET", "/coach/plan/presets");
        op("plan.preset.start", "POST", "/coach/plan/preset/start");
        op("plan.regenerate", "POST", "/coach/plan/regenerate");
        op("calendar.read", "GET", "/coach/plan/schedule");
        op("calendar.propose", "POST", "/coach/plan/schedule/candidates");
        op("calendar.confirm", "POST", "/coach/plan/schedule/candidates/{candidate_id}/confirm");
        op("calendar.cancel", "POST", "/coach/plan/sessions/{plan_session_id}/schedule/cancel");
        op("insights.read", "GET", "/me/insights");
        op("training.report", "POST", "/me/training-sessions");
        op("nutrition.preview", "POST", "/nutrition/preview");
        op("nutrition.preview_photo", "POST", "/nutrition/preview_photo");
        op("nutrition.confirm", "POST", "/nutrition/confirm");
        op("memory.rules.read", "GET", "/companion/memory");
        op("memory.rules.write", "PUT", "/companion/memory");
        op("companion.preferences.read", "GET", "/companion/preferences");
        op("companion.preferences.write", "PUT", "/companion/preferences");
        op("companion.episodes.read", "GET", "/companion/episodes");
        op("companion.episode.action", "POST", "/companion/episodes/{episode_id}/actions");
        op("companion.deliveries.read", "GET", "/companion/deliveries");
        op("companion.delivery.action", "POST", "/companion/deliveries/{delivery_id}/{delivery_action}");
        op("companion.activity.feedback", "PUT", "/companion/coach/feedback/{source_id}");
        op("recovery.briefing", "POST", "/companion/coach/briefing");
        op("recovery.explain", "POST", "/companion/coach/explain");
        op("route.recommend", "POST", "/library/routes/recommendations");
    }

    @Override
    public void register(Routes r) {
        r.get("/coach/agent/status", c -> new JSONObject().put("schema_version", 1).put("available", true));
        r.post("/coach/agent/sessions", c -> open(c.owner(), c.json()));
        r.post("/coach/agent/sessions/{id}/turns", c -> turn(c, false));
        r.post("/coach/agent/sessions/{id}/events", c -> turn(c, true));
        r.post("/coach/agent/sessions/{id}/close", c -> {
            Routes.found(Store.find(c.owner(), "/coach/agent/sessions", c.param("id")));
            Store.update(c.owner(), "/coach/agent/sessions", c.param("id"), new JSONObject().put("closed", true), true);
            return null;
        });
    }

    /** Opens a session for the user, the same one again for the same client request id. */
    static Object open(long uid, JSONObject body) throws Exception {
        String requestId = body.optString("client_request_id");
        if (body.optString("domain").isEmpty() || body.optString("client_epoch").isEmpty()) {
            return Reply.error(422, "domain and client_epoch are required");
        }
        JSONArray sessions = Store.list(uid, "/coach/agent/sessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.getJSONObject(i);
            if (!requestId.isEmpty() && requestId.equals(s.optString("client_request_id")) && !s.optBoolean("closed")) return s;
        }
        String id = UUID.randomUUID().toString();
        return Store.add(uid, "/coach/agent/sessions", new JSONObject().put("id", id).put("session_id", id)
                .put("schema_version", 1).put("client_epoch", body.getString("client_epoch"))
                .put("domain", body.getString("domain")).put("phase", body.optString("phase", "before"))
                .put("subject_type", body.optString("subject_type", "general"))
                .put("client_request_id", requestId));
    }

    /**
     * One command of a session: answered by the operation's endpoint with the command's payload as
     * its body and the context's route values and query; an error of that endpoint is the turn's
     * error. Events without an endpoint (e.g. workout.start) are kept and acknowledged.
     */
    static Object turn(Call c, boolean event) throws Exception {
        long uid = c.owner();
        JSONObject session = Routes.found(Store.find(uid, "/coach/agent/sessions", c.param("id")));
        JSONObject cmd = c.json();
        if (!session.getString("client_epoch").equals(cmd.optString("client_epoch"))) {
            return Reply.error(409, "agent_epoch_changed");
        }
        String action = cmd.optString("action");
        JSONObject payload = cmd.optJSONObject("payload") == null ? new JSONObject() : cmd.getJSONObject("payload");
        JSONObject context = cmd.optJSONObject("context") == null ? new JSONObject() : cmd.getJSONObject("context");
        Object data;
        String[] route = OPERATIONS.get(action);
        if (route == null) {
            if (!event) return Reply.error(422, "agent_action_unsupported");
            Store.add(uid, "/coach/agent/events", new JSONObject(cmd.toString()));
            data = new JSONObject().put("accepted", true);
        } else {
            StringBuilder path = new StringBuilder();
            for (String part : route[1].substring(1).split("/")) {
                String value = part.startsWith("{") ? context.optString(part.substring(1, part.length() - 1), "") : part;
                if (value.isEmpty()) return Reply.error(422, "missing " + part);
                path.append('/').append(value);
            }
            Map<String, String> query = new LinkedHashMap<>();
            JSONObject q = context.optJSONObject("query");
            if (q != null) for (Iterator<String> it = q.keys(); it.hasNext(); ) {
                String key = it.next();
                query.put(key, q.optString(key));
            }
            if (!query.containsKey("domain") && !query.containsKey("sport_type")) query.put("domain", cmd.optString("domain"));
            Call inner = new Call(route[0], c.host, path.toString(), query, c.headers,
                    route[0].equals("GET") || route[0].equals("DELETE") ? new byte[0] : payload.toString().getBytes(StandardCharsets.UTF_8));
            // A test's override of the operation's plain endpoint answers the turn too.
            java.util.function.Function<String, String> override = CoachStub.overrides.get(route[0] + " " + path);
            Reply answer = override != null ? Reply.json(200, new JSONObject(override.apply(""))) : CoachStub.routes.dispatch(inner);
            if (answer.status >= 300) return answer;
            String text = new String(answer.body, StandardCharsets.UTF_8).trim();
            data = text.isEmpty() ? new JSONObject() : text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        }
        JSONObject receipt = new JSONObject().put("schema_version", 1).put("session_id", session.getString("session_id"))
                .put("client_epoch", cmd.optString("client_epoch")).put("domain", cmd.optString("domain"))
                .put("phase", cmd.optString("phase")).put("client_request_id", cmd.optString("client_request_id"))
                .put("status", "completed").put("engine", "domain_rules").put("data", data);
        if (cmd.has("locale")) receipt.put("response_locale", cmd.getString("locale"));
        return receipt;
    }
}
