// Stand-in for the coach service's paths of the profile and settings screens: bikes and their tyre
// events, the activity summary computed from the uploaded runs, analytics consent, support tickets
// and the account's data export, all kept per user from what was posted.
package coachstub;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ListEndpoints implements CoachStub.Endpoints {
    static final String BIKES = "/me/bikes";
    static final String TICKETS = "/me/tickets";

    @Override
    public void register(Routes r) {
        r.collection(BIKES, null);
        r.get("/me/bikes/{id}/tire-events", c -> tireEvents(c.owner(), c.param("id"), c.query.get("limit"), c.query.get("offset")));
        r.post("/me/bikes/{id}/tire-events", c -> addTireEvent(c.owner(), c.param("id"), c.json()));
        r.get("/v2/activities/summary", c -> summary(c.owner()));
        r.document("/me/analytics-consent");
        r.get(TICKETS, c -> tickets(c.owner(), c.query.get("limit"), c.query.get("cursor")));
        r.post(TICKETS, c -> addTicket(c.owner(), c.json()));
        r.get(TICKETS + "/{id}", c -> Routes.found(Store.find(c.owner(), TICKETS, c.param("id"))));
        r.get("/me/export", c -> export(c.owner()));
    }

    static JSONObject bike(long uid, String id) throws Exception {
        return Routes.found(Store.find(uid, BIKES, id));
    }

    /** The bike's events, newest first: limit (at most 50) from offset. */
    static JSONArray tireEvents(long uid, String id, String limit, String offset) throws Exception {
        bike(uid, id);
        JSONArray all = Store.list(uid, BIKES + "/" + id + "/tire-events");
        int from = offset == null ? 0 : Math.max(0, Integer.parseInt(offset));
        int count = limit == null ? 50 : Math.max(0, Math.min(50, Integer.parseInt(limit)));
        JSONArray page = new JSONArray();
        for (int i = all.length() - 1 - from; i >= 0 && page.length() < count; i--) page.put(all.get(i));
        return page;
    }

    /**
     * Keeps one event per client_event_id (a repeated post gives the stored one back) and moves the
     * bike's mileage up to the event's odometer; gives the bike back.
     */
    static Object addTireEvent(long uid, String id, JSONObject body) throws Exception {
        JSONObject bike = bike(uid, id);
        String clientId = body.optString("client_event_id", "");
        if (clientId.isEmpty()) return Reply.error(422, "client_event_id");
        String name = BIKES + "/" + id + "/tire-events";
        JSONArray all = Store.list(uid, name);
        for (int i = 0; i < all.length(); i++) {
            if (clientId.equals(all.getJSONObject(i).optString("client_event_id"))) return bike;
        }
        Store.add(uid, name, body);
        long odometer = body.optLong("odometer_m", 0);
        if (odometer > bike.optLong("current_m", 0)) {
            bike = Store.update(uid, BIKES, id, new JSONObject().put("current_m", odometer), true);
        }
        return bike;
    }

    /** Count and distance of the uploaded runs, per sport type (only fields the runs carry). */
    static JSONObject summary(long uid) throws Exception {
        JSONArray runs = Store.list(uid, RunEndpoints.RUNS);
        Map<String, double[]> bySport = new LinkedHashMap<>();
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            double[] totals = bySport.computeIfAbsent(run.optString("sport_type"), k -> new double[2]);
            totals[0]++;
            totals[1] += run.optDouble("distance_m", 0);
        }
        JSONArray items = new JSONArray();
        for (Map.Entry<String, double[]> e : bySport.entrySet()) {
            items.put(new JSONObject().put("sport_type", e.getKey().isEmpty() ? "unknown" : e.getKey())
                    .put("count", (long) e.getValue()[0]).put("distance_m", e.getValue()[1]));
        }
        return new JSONObject().put("schema_version", 2).put("totals_scope", "observed_fields_only").put("sports", items);
    }

    /** The user's tickets, newest first: at most limit (50) with ids below cursor. */
    static JSONArray tickets(long uid, String limit, String cursor) throws Exception {
        JSONArray all = Store.list(uid, TICKETS);
        int count = limit == null ? 50 : Math.max(1, Math.min(50, Integer.parseInt(limit)));
        long below = cursor == null ? Long.MAX_VALUE : Long.parseLong(cursor);
        JSONArray page = new JSONArray();
        for (int i = all.length() - 1; i >= 0 && page.length() < count; i--) {
            JSONObject ticket = all.getJSONObject(i);
            if (ticket.optLong("id") < below) page.put(ticket);
        }
        return page;
    }

    /** A new open ticket; a repeated request_id gives back the ticket it made. */
    static JSONObject addTicket(long uid, JSONObject body) throws Exception {
        JSONArray all = Store.list(uid, TICKETS);
        String requestId = body.optString("request_id");
        for (int i = 0; i < all.length(); i++) {
            if (!requestId.isEmpty() && requestId.equals(all.getJSONObject(i).optString("request_id"))) return all.getJSONObject(i);
        }
        return Store.add(uid, TICKETS, body.put("status", "open"));
    }

    /** Everything kept for the user: profile, runs, bikes and tickets. */
    static JSONObject export(long uid) throws Exception {
        return new JSONObject().put("user", Store.doc(uid, "/me").put("id", uid))
                .put("runs", Store.list(uid, RunEndpoints.RUNS))
                .put("bikes", Store.list(uid, BIKES))
                .put("tickets", Store.list(uid, TICKETS))
                .put("exported_at", Store.now());
    }
}
