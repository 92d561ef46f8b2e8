// Stand-in for the coach service's paths of the profile and settings screens: bikes and their tyre
// events, shoe distances, the activity summary and achievements computed from the uploaded runs,
// analytics consent, support tickets, the account's data export, the message feed (the uploaded
// runs and the messages sent, such as care pushes) and insights made from the uploaded runs, and
// the EverMe memory link (no EverMe service here: never connected), all kept per user.
package coachstub;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ListEndpoints implements CoachStub.Endpoints {
    static final String BIKES = "/me/bikes";
    static final String TICKETS = "/me/tickets";
    static final String CONSENT = "/me/analytics-consent";

    @Override
    public void register(Routes r) {
        r.collection(BIKES, null);
        r.get("/me/bikes/{id}/tire-events", c -> tireEvents(c.owner(), c.param("id"), c.query.get("limit"), c.query.get("offset")));
        r.post("/me/bikes/{id}/tire-events", c -> addTireEvent(c.owner(), c.param("id"), c.json()));
        r.get("/v2/activities/summary", c -> summary(c.owner()));
        r.get("/me/achievements", c -> achievements(c.owner()));
        // An account that never chose has analytics off.
        r.get(CONSENT, c -> Store.hasDoc(c.owner(), CONSENT) ? Store.doc(c.owner(), CONSENT) : new JSONObject().put("enabled", false));
        r.put(CONSENT, c -> Store.putDoc(c.owner(), CONSENT, new JSONObject().put("enabled", c.json().getBoolean("enabled"))));
        r.get(TICKETS, c -> tickets(c.owner(), c.query.get("limit"), c.query.get("cursor")));
        r.post(TICKETS, c -> addTicket(c.owner(), c.json()));
        r.get(TICKETS + "/{id}", c -> Routes.found(Store.find(c.owner(), TICKETS, c.param("id"))));
        r.get("/me/export", c -> export(c.owner()));
        r.patch("/me/shoes/{id}", c -> addShoeDistance(c.owner(), c.param("id"), c.json()));
        r.get("/me/notifications", c -> notifications(c.owner(), c.query.get("category"), c.query.get("limit"), c.query.get("cursor")));
        r.post("/me/notifications/read", c -> markRead(c.owner(), c.json().optJSONArray("ids"), "all"));
        r.post("/me/notifications/read-all", c -> markRead(c.owner(), null, c.json().optString("category", "all")));
        r.get("/me/insights", c -> insights(c.owner()));
        // Authorization needs the outside EverMe service, which the stand-in has not: never ready.
        r.get("/integrations/everme", c -> new JSONObject().put("status", "disconnected").put("authorization_ready", false).put("scope", new JSONArray()));
        r.delete("/integrations/everme", c -> new JSONObject().put("status", "disconnected"));
    }

    static final String READ = "/me/notifications/read";
    /** Messages the service sent the account (a care push is one), as feed items without read state. */
    static final String MESSAGES = "/me/messages";

    /**
     * The feed: a training message for each uploaded run (opening the records) and the messages sent
     * to the account, newest (highest id) first, of the category ("all" for every one), at most limit
     * (50) with ids below cursor.
     */
    static JSONArray feed(long uid, String category) throws Exception {
        JSONArray runs = Store.list(uid, RunEndpoints.RUNS);
        JSONObject read = Store.doc(uid, READ);
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            String id = String.valueOf(run.optLong("id"));
            items.add(new JSONObject().put("id", run.optLong("id")).put("category", "training")
                    .put("title", "运动记录已上传").put("action", "records").put("created_at", run.optString("created_at"))
                    .put("body", String.format(java.util.Locale.ROOT, "%s · %.2f 公里 · %d 分钟", run.optString("sport_type"),
                            run.optDouble("distance_m", 0) / 1000.0, run.optLong("duration_s") / 60))
                    .put("read_at", read.has(id) ? read.get(id) : JSONObject.NULL));
        }
        JSONArray sent = Store.list(uid, MESSAGES);
        for (int i = 0; i < sent.length(); i++) {
            JSONObject message = new JSONObject(sent.getJSONObject(i).toString());
            String id = String.valueOf(message.optLong("id"));
            items.add(message.put("read_at", read.has(id) ? read.get(id) : JSONObject.NULL));
        }
        items.removeIf(n -> !"all".equals(category) && !n.optString("category").equals(category));
        items.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        return new JSONArray(items);
    }

    static JSONArray notifications(long uid, String category, String limit, String cursor) throws Exception {
        int count = limit == null ? 50 : Math.max(1, Math.min(50, Integer.parseInt(limit)));
        long below = cursor == null ? Long.MAX_VALUE : Long.parseLong(cursor);
        JSONArray all = feed(uid, category == null ? "all" : category);
        JSONArray page = new JSONArray();
        for (int i = 0; i < all.length() && page.length() < count; i++) {
            if (all.getJSONObject(i).getLong("id") < below) page.put(all.get(i));
        }
        return page;
    }

    /** Marks the listed messages (or, without ids, every one of the category) read; gives the count. */
    static JSONObject markRead(long uid, JSONArray ids, String category) throws Exception {
        JSONObject read = Store.doc(uid, READ);
        JSONArray all = feed(uid, category);
        int marked = 0;
        for (int i = 0; i < all.length(); i++) {
            String id = String.valueOf(all.getJSONObject(i).getLong("id"));
            boolean listed = ids == null;
            for (int k = 0; ids != null && k < ids.length(); k++) listed |= id.equals(String.valueOf(ids.optLong(k)));
            if (listed && !read.has(id)) {
                read.put(id, Store.now());
                marked++;
            }
        }
        Store.putDoc(uid, READ, read);
        return new JSONObject().put("updated", marked);
    }

    /**
     * From the third uploaded run on: the newest run's pace against the earlier runs, the distance
     * of the newest run's week against the week before it, and the longest run.
     */
    static JSONArray insights(long uid) throws Exception {
        JSONArray runs = Store.list(uid, RunEndpoints.RUNS);
        java.util.List<JSONObject> done = new java.util.ArrayList<>();
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            if (run.optDouble("distance_m", 0) > 0 && run.optLong("duration_s") > 0) done.add(run);
        }
        JSONArray out = new JSONArray();
        if (done.size() < 3) return out;
        done.sort((a, b) -> a.optString("started_at").compareTo(b.optString("started_at")));
        JSONObject last = done.get(done.size() - 1);
        double earlierM = 0, earlierS = 0, longest = 0, thisWeek = 0, weekBefore = 0;
        java.time.Instant end = java.time.Instant.parse(last.getString("started_at"));
        for (JSONObject run : done) {
            double m = run.optDouble("distance_m");
            longest = Math.max(longest, m);
            if (run != last) {
                earlierM += m;
                earlierS += run.optLong("duration_s");
            }
            long days = java.time.Duration.between(java.time.Instant.parse(run.getString("started_at")), end).toDays();
            if (days < 7) thisWeek += m;
            else if (days < 14) weekBefore += m;
        }
        long pace = Math.round(last.optLong("duration_s") / (last.optDouble("distance_m") / 1000.0));
        long diff = Math.round(earlierS / (earlierM / 1000.0)) - pace;
        out.put(new JSONObject().put("id", 1).put("title", "配速").put("body", String.format(java.util.Locale.ROOT,
                "最近一次 %d:%02d/公里，比之前的平均%s %d 秒", pace / 60, pace % 60, diff >= 0 ? "快" : "慢", Math.abs(diff))));
        out.put(new JSONObject().put("id", 2).put("title", "周跑量").put("body", String.format(java.util.Locale.ROOT,
                "最近 7 天 %.1f 公里，之前 7 天 %.1f 公里", thisWeek / 1000.0, weekBefore / 1000.0)));
        out.put(new JSONObject().put("id", 3).put("title", "最长距离").put("body", String.format(java.util.Locale.ROOT,
                "最长一次 %.1f 公里，共 %d 次运动", longest / 1000.0, done.size())));
        return out;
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

    /** The twelve badges in the app's order: id, title, description, icon. */
    static final String[][] BADGES = {
            {"first", "首次运动", "完成第一次运动", "first"}, {"run5k", "5 公里", "单次跑步 5 公里", "run5k"},
            {"run10k", "10 公里", "单次跑步 10 公里", "run10k"}, {"half", "半程马拉松", "单次跑步 21.0975 公里", "half"},
            {"ride20", "骑行 20 公里", "单次骑行 20 公里", "ride20"}, {"streak7", "连续 7 天", "连续 7 天都有运动", "streak7"},
            {"total100", "累计 100 公里", "累计运动 100 公里", "total100"}, {"climb1000", "爬升 1000 米", "累计爬升 1000 米", "climb1000"},
            {"pb5k", "5 公里 30 分钟内", "5 公里以上的跑步平均配速快于 6 分钟每公里", "pb5k"},
            {"total500", "累计 500 公里", "累计运动 500 公里", "total500"}, {"full", "全程马拉松", "单次跑步 42.195 公里", "full"},
            {"earlybird", "早起运动", "在早上 6 点前开始一次运动", "earlybird"}};

    /**
     * The badges computed from the uploaded runs (distance_m, duration_s, sport_type, started_at,
     * ascent_m); badges unlocked since the last answer are listed as newly earned.
     */
    static JSONObject achievements(long uid) throws Exception {
        JSONArray runs = Store.list(uid, RunEndpoints.RUNS);
        double totalKm = 0, maxRunKm = 0, maxRideKm = 0, climb = 0, fast5k = 0, early = 0;
        java.util.TreeSet<java.time.LocalDate> days = new java.util.TreeSet<>();
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            double km = run.optDouble("distance_m", 0) / 1000.0;
            String sport = run.optString("sport_type");
            totalKm += km;
            climb += run.optDouble("ascent_m", 0);
            if ("running".equals(sport)) {
                maxRunKm = Math.max(maxRunKm, km);
                if (km >= 5 && run.optLong("duration_s", 0) > 0 && run.optLong("duration_s") / km <= 360) fast5k = 1;
            }
            if ("cycling".equals(sport)) maxRideKm = Math.max(maxRideKm, km);
            try {
                java.time.LocalDateTime start = java.time.OffsetDateTime.parse(run.optString("started_at")).toLocalDateTime();
                days.add(start.toLocalDate());
                if (start.getHour() < 6) early = 1;
            } catch (RuntimeException e) {
                // A run without a readable start time counts for distance only.
            }
        }
        int streak = 0;
        for (java.time.LocalDate day = days.isEmpty() ? null : days.last(); day != null && days.contains(day); day = day.minusDays(1)) streak++;
        double[][] valueGoal = {{runs.length(), 1}, {maxRunKm, 5}, {maxRunKm, 10}, {maxRunKm, 21.0975}, {maxRideKm, 20},
                {streak, 7}, {totalKm, 100}, {climb, 1000}, {fast5k, 1}, {totalKm, 500}, {maxRunKm, 42.195}, {early, 1}};
        JSONObject seen = Store.doc(uid, "/me/achievements/seen");
        JSONArray badges = new JSONArray();
        JSONArray newly = new JSONArray();
        Object next = JSONObject.NULL;
        int unlocked = 0;
        for (int i = 0; i < BADGES.length; i++) {
            boolean done = valueGoal[i][0] >= valueGoal[i][1];
            badges.put(new JSONObject().put("id", BADGES[i][0]).put("title", BADGES[i][1]).put("description", BADGES[i][2])
                    .put("icon", BADGES[i][3]).put("value", valueGoal[i][0]).put("goal", valueGoal[i][1])
                    .put("progress", Math.min(1.0, valueGoal[i][0] / valueGoal[i][1])).put("unlocked", done)
                    .put("unlocked_at", done ? seen.optString(BADGES[i][0], Store.now()) : JSONObject.NULL));
            if (done) {
                unlocked++;
                if (!seen.has(BADGES[i][0])) {
                    newly.put(BADGES[i][0]);
                    seen.put(BADGES[i][0], Store.now());
                }
            } else if (next == JSONObject.NULL) {
                next = BADGES[i][0];
            }
        }
        Store.putDoc(uid, "/me/achievements/seen", seen);
        return new JSONObject().put("version", 1).put("source", "server").put("total", BADGES.length)
                .put("unlocked_count", unlocked).put("next_badge_id", next).put("newly_earned_ids", newly).put("badges", badges)
                .put("stats", new JSONObject().put("count", runs.length()).put("total_km", totalKm).put("streak_days", streak));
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

    /** A run's distance (add_m, metres) added to the shoe's total on the account; gives the shoe back. */
    static synchronized Object addShoeDistance(long uid, String id, JSONObject body) throws Exception {
        long add = body.optLong("add_m", 0);
        if (add <= 0) return Reply.error(422, "add_m");
        String name = "/me/shoes/" + id;
        JSONObject shoe = Store.doc(uid, name);
        return Store.putDoc(uid, name, shoe.put("id", id).put("total_m", shoe.optLong("total_m") + add));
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
