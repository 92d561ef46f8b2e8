// Stand-in for the coach service's AI coach paths: chat (answers are plain stand-ins made from the
// question), plan drafts made from the four answers, refinements, adoption into formal weekly plans,
// today's session and plan actions, training reports (a plan session's report gives it its status),
// the training calendar with its booked times (candidates from the athlete's windows, confirm,
// cancel), regeneration of an adopted week, and plan presets.
package coachstub;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CoachEndpoints implements CoachStub.Endpoints {
    static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    @Override
    public void register(Routes r) {
        r.post("/coach/chat", c -> chat(c.owner(), c.json(), true));
        r.post("/coach/chat-once", c -> chat(c.owner(), c.json(), false));
        r.get("/coach/chat-history", c -> history(c.owner(), c.query.get("sport_type"), c.query.get("limit")));
        r.post("/coach/chat/{id}/feedback", c -> Store.add(c.owner(), "/coach/chat/feedback",
                c.json().put("message_id", Long.parseLong(c.param("id")))));
        r.get("/coach/plan/drafts/context", c -> context(c.owner(), domain(c)));
        r.post("/coach/plan/drafts", c -> createDraft(c.owner(), c.json()));
        r.get("/coach/plan/drafts/{id}", c -> Routes.found(Store.find(c.owner(), "/coach/plan/drafts", c.param("id"))));
        r.delete("/coach/plan/drafts/{id}", c -> deleteDraft(c.owner(), c.param("id")));
        r.post("/coach/plan/drafts/{id}/refine", c -> refine(c.owner(), c.param("id"), c.json()));
        r.post("/coach/plan/drafts/{id}/adopt", c -> adopt(c.owner(), c.param("id"), c.json()));
        r.get("/coach/plan", c -> plan(c.owner(), domain(c), LocalDate.now(ZoneId.systemDefault())));
        r.get("/coach/plan/weeks/{date}", c -> plan(c.owner(), domain(c), LocalDate.parse(c.param("date"))));
        r.get("/coach/plan/today", c -> today(c.owner(), domain(c)));
        r.post("/coach/plan/sessions/{id}/action", c -> action(c.owner(), c.param("id"), c.json()));
        r.post("/me/training-sessions", c -> report(c.owner(), c.json()));
        r.get("/coach/plan/schedule", c -> calendar(c.owner(), domain(c), LocalDate.parse(c.query.get("from_date")),
                Integer.parseInt(c.query.getOrDefault("days", "63"))));
        r.post("/coach/plan/schedule/candidates", c -> candidates(c.owner(), c.json()));
        r.post("/coach/plan/schedule/candidates/{id}/confirm", c -> confirm(c.owner(), c.param("id"), c.json()));
        r.post("/coach/plan/sessions/{id}/schedule/cancel", c -> cancel(c.owner(), c.param("id"), c.json()));
        r.post("/coach/plan/regenerate", c -> regenerate(c.owner(), c.json()));
        r.get("/coach/plan/presets", c -> new JSONObject().put("presets", presets()));
        r.post("/coach/plan/preset/start", c -> startPreset(c.owner(), c.json()));
        r.get("/coach/readiness/latest", c -> latestReadiness(c.owner()));
        r.post("/coach/readiness", c -> saveReadiness(c.owner(), c.json()));
        r.put("/coach/readiness", c -> saveReadiness(c.owner(), c.json()));
        r.get("/companion/preferences", c -> preferences(c.owner()));
        r.put("/companion/preferences", c -> savePreferences(c.owner(), c.json()));
        r.get("/companion/episodes", c -> new JSONObject().put("episodes", Store.list(c.owner(), "/companion/episodes")));
        r.post("/companion/episodes/{id}/actions", c -> episodeAction(c.owner(), c.param("id"), c.json()));
        r.get("/companion/deliveries", c -> new JSONObject().put("deliveries", Store.list(c.owner(), "/companion/deliveries")));
        r.post("/companion/deliveries/{id}/{action}", c -> deliveryAction(c.owner(), c.param("id"), c.param("action")));
        r.put("/companion/coach/feedback/{source}", c -> activityFeedback(c.owner(), c.param("source"), c.json()));
        r.post("/companion/coach/explain", c -> insight(c.owner(), c.json(), true));
        r.post("/companion/coach/briefing", c -> insight(c.owner(), c.json(), false));
    }

    static String domain(Call c) {
        String d = c.query.get("domain");
        if (d == null) d = c.query.get("sport_type");
        return d == null ? "running" : d;
    }

    // ---- chat ----

    /**
     * The answer repeats the question and gives one line of advice chosen from its words. A retry
     * (retry_message_id) answers the question of that kept reply again and replaces the reply.
     */
    static Object chat(long uid, JSONObject body, boolean keep) throws Exception {
        Reply refused = AccountEndpoints.withoutAiConsent(uid);
        if (refused != null) return refused;
        long retry = body.optLong("retry_message_id", -1L);
        if (retry > 0) {
            JSONObject question = Store.find(uid, "/coach/chat-history", String.valueOf(retry - 1));
            if (question == null || Store.find(uid, "/coach/chat-history", String.valueOf(retry)) == null) {
                return Reply.error(404, "message_not_found");
            }
            body = new JSONObject(body.toString()).put("message", question.getString("content"));
        }
        String message = body.optString("message", body.optString("text", "")).trim();
        String sport = body.optString("sport_type", body.optString("domain", "running"));
        String advice = message.contains("疼") || message.contains("伤") ? "先停下休息，疼痛持续请就医。"
                : message.contains("配速") || message.contains("快") ? "先用轻松配速把有氧基础打牢，每周最多一次提速。"
                : message.contains("计划") ? "可以在训练计划里按你每周能练的次数生成草稿。"
                : "保持每周规律训练，强度循序渐进。";
        String reply = "关于「" + message + "」：" + advice;
        if (retry > 0) {
            Store.update(uid, "/coach/chat-history", String.valueOf(retry), new JSONObject().put("content", reply)
                    .put("response_source", "model").put("updated_at", Store.now()), true);
            return new JSONObject().put("reply", reply).put("message_id", retry).put("response_source", "model")
                    .put("fallback", false);
        }
        long id = Store.nextId();
        if (keep) {
            String now = Store.now();
            Store.add(uid, "/coach/chat-history", new JSONObject().put("id", id - 1).put("role", "user")
                    .put("content", message).put("sport_type", sport).put("created_at", now));
            Store.add(uid, "/coach/chat-history", new JSONObject().put("id", id).put("role", "assistant")
                    .put("content", reply).put("sport_type", sport).put("response_source", "model")
                    .put("created_at", now));
        }
        return new JSONObject().put("reply", reply).put("message_id", id).put("response_source", "model")
                .put("fallback", false);
    }

    static JSONArray history(long uid, String sport, String limit) throws Exception {
        JSONArray all = Store.list(uid, "/coach/chat-history");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (sport == null || sport.equals(m.optString("sport_type"))) out.put(m);
        }
        int max = limit == null ? 30 : Integer.parseInt(limit);
        JSONArray last = new JSONArray();
        for (int i = Math.max(0, out.length() - max); i < out.length(); i++) last.put(out.get(i));
        return last;
    }

    // ---- drafts ----

    static JSONObject context(long uid, String domain) throws Exception {
        return new JSONObject().put("domain", domain).put("source", "server_trusted_" + domain + "_records")
                .put("recent_runs", Store.list(uid, "/runs").length());
    }

    static LocalDate nextMonday() {
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        return today.plusDays(8 - today.getDayOfWeek().getValue());
    }

    /** One week of the draft: the free days get sessions of the chosen length, the others rest. */
    static JSONObject week(String id, long revision, LocalDate start, String domain, JSONObject answers) throws Exception {
        JSONArray off = answers.optJSONArray("off_days");
        java.util.Set<String> offDays = new java.util.HashSet<>();
        for (int i = 0; off != null && i < off.length(); i++) offDays.add(off.getString(i));
        int sessions = answers.optInt("days_per_week", 3);
        int minutes = answers.optInt("session_minutes", 45);
        JSONArray days = new JSONArray();
        int planned = 0;
        int total = 0;
        for (int i = 0; i < 7; i++) {
            boolean train = !offDays.contains(DAYS[i]) && planned < sessions && (i % 2 == 0 || 7 - i <= sessions - planned);
            if (train) {
                planned++;
                total += minutes;
                boolean lng = planned == sessions && sessions > 1;
                days.put(new JSONObject().put("day", DAYS[i]).put("title", lng ? "长距离" : "轻松跑")
                        .put("type", lng ? "long" : "easy").put("minutes", minutes)
                        .put("why", new JSONArray().put(lng ? "每周一次较长时间有氧" : "以轻松强度积累有氧基础")));
            } else {
                days.put(new JSONObject().put("day", DAYS[i]).put("title", "休息").put("type", "rest").put("minutes", 0)
                        .put("why", new JSONArray().put(offDays.contains(DAYS[i]) ? "你选择这天不训练" : "恢复")));
            }
        }
        JSONArray fields = new JSONArray();
        for (String field : new String[] {"days_per_week", "session_minutes", "off_days", "intensity", "goal",
                "weekly_km_hint", "injuries", "method", "race"}) {
            if (answers.has(field)) fields.put(field);
        }
        boolean both = answers.has("days_per_week") && answers.has("session_minutes");
        return new JSONObject().put("draft_id", id).put("revision", revision).put("week_start", start.toString())
                .put("domain", domain).put("week", days)
                .put("notes", new JSONArray().put("按你的四题回答生成：每周 " + planned + " 次，每次 " + minutes + " 分钟"))
                .put("basis", new JSONObject().put("domain", domain).put("source", "server_trusted_" + domain + "_records"))
                .put("adopted", false).put("weekly_km", 0.0).put("total_minutes", total)
                .put("distance_status", "unknown")
                .put("intention", new JSONObject().put("domain", domain).put("requested_days", sessions)
                        .put("requested_session_minutes", minutes).put("actual_days", planned)
                        .put("user_requested", fields.length() > 0).put("requested_fields", fields)
                        .put("requested_total_minutes", both ? sessions * minutes : null)
                        .put("actual_total_minutes", total).put("actual_weekly_km", 0.0)
                        .put("conflict", planned != sessions));
    }

    static JSONObject draft(String id, long revision, String domain, int weeks, JSONObject answers,
                            LocalDate start) throws Exception {
        JSONObject first = week(id, revision, start, domain, answers);
        JSONObject draft = new JSONObject(first.toString()).put("week_count", weeks).put("answers", answers);
        if (weeks > 1) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < weeks; i++) list.put(week(id, revision, start.plusWeeks(i), domain, answers));
            draft.put("weeks", list);
        }
        return draft;
    }

    static Object createDraft(long uid, JSONObject body) throws Exception {
        String domain = body.optString("domain", "running");
        int weeks = Math.max(1, Math.min(8, body.optInt("week_count", 1)));
        LocalDate start = body.has("week_start") ? LocalDate.parse(body.getString("week_start")) : nextMonday();
        String id = "draft_" + Store.nextId();
        JSONObject d = draft(id, 1, domain, weeks, body.optJSONObject("answers"), start)
                .put("id", id).put("conversation", new JSONArray());
        Store.add(uid, "/coach/plan/drafts", d);
        return d;
    }

    static Object deleteDraft(long uid, String id) throws Exception {
        JSONObject d = Store.find(uid, "/coach/plan/drafts", id);
        if (d == null) return Reply.error(404, "draft_not_found");
        Store.remove(uid, "/coach/plan/drafts", id);
        return new JSONObject().put("deleted", true).put("draft_id", id)
                .put("adopted_plan_retained", d.optBoolean("adopted"));
    }

    static final Pattern MINUTES = Pattern.compile("(\\d{2})\\s*分钟");

    /** A refinement naming a session length (e.g. "每次 30 分钟") changes it; anything else keeps the draft. */
    static Object refine(long uid, String id, JSONObject body) throws Exception {
        JSONObject d = Store.find(uid, "/coach/plan/drafts", id);
        if (d == null) return Reply.error(404, "draft_not_found");
        if (body.optLong("revision") != d.getLong("revision")) return Reply.error(409, "draft_revision_conflict");
        String message = body.optString("message");
        JSONObject answers = d.optJSONObject("answers");
        Matcher m = MINUTES.matcher(message);
        JSONArray changes = new JSONArray();
        long revision = d.getLong("revision");
        String reply;
        if (m.find() && answers != null) {
            int minutes = Integer.parseInt(m.group(1));
            answers.put("session_minutes", minutes);
            revision++;
            changes.put("每次训练改为 " + minutes + " 分钟");
            reply = "已按你的要求把每次训练改为 " + minutes + " 分钟。";
        } else {
            reply = "收到「" + message + "」，当前安排已符合你的条件，保持不变。";
        }
        JSONArray conversation = d.optJSONArray("conversation");
        if (conversation == null) conversation = new JSONArray();
        conversation.put(new JSONObject().put("role", "user").put("text", message));
        conversation.put(new JSONObject().put("role", "coach").put("text", reply).put("changes", changes));
        JSONObject next = draft(id, revision, d.getString("domain"), d.optInt("week_count", 1), answers,
                LocalDate.parse(d.getString("week_start")))
                .put("id", id).put("conversation", conversation).put("reply", reply).put("changes", changes);
        return Store.update(uid, "/coach/plan/drafts", id, next, false);
    }

    static String hex24(long n) {
        return String.format(Locale.ROOT, "%024x", n);
    }

    /**
     * The formal plan of one adopted draft week: a session for each day, rest days included; a
     * training day is one timed stage (schema 2) at heart-rate zone 2 at most, so it can be started.
     */
    static JSONObject formalWeek(long uid, JSONObject week, String domain) throws Exception {
        String planId = "plan_" + Store.nextId();
        LocalDate start = LocalDate.parse(week.getString("week_start"));
        JSONArray sessions = new JSONArray();
        JSONArray days = week.getJSONArray("week");
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            int minutes = day.optInt("minutes");
            JSONObject session = new JSONObject().put("schema_version", minutes > 0 ? 2 : 1).put("plan_id", planId)
                    .put("plan_session_id", "ps_" + hex24(Store.nextId())).put("revision", 1)
                    .put("scheduled_date", start.plusDays(i).toString()).put("status", "planned")
                    .put("type", day.getString("type")).put("sport_type", domain).put("domain", domain)
                    .put("title", day.getString("title"))
                    .put("target", minutes > 0 ? new JSONObject().put("duration_sec", minutes * 60) : JSONObject.NULL);
            if (minutes > 0) {
                session.put("stages", new JSONArray().put(new JSONObject().put("stage_id", "stg_" + hex24(Store.nextId()))
                        .put("order", 0).put("type", "work").put("title", day.getString("title")).put("duration_sec", minutes * 60).put("heart_zone_max", 2)));
            }
            sessions.put(session);
        }
        JSONObject plan = new JSONObject().put("plan_id", planId).put("week_start", start.toString())
                .put("domain", domain).put("sessions", sessions);
        String name = "/coach/plan/weeks/" + domain + "/" + start;
        if (!Store.hasDoc(uid, name)) Store.add(uid, "/coach/plan/weeks-index", new JSONObject().put("name", name));
        Store.putDoc(uid, name, plan);
        return plan;
    }

    static Object adopt(long uid, String id, JSONObject body) throws Exception {
        JSONObject d = Store.find(uid, "/coach/plan/drafts", id);
        if (d == null) return Reply.error(404, "draft_not_found");
        if (body.optLong("revision") != d.getLong("revision")) return Reply.error(409, "draft_revision_conflict");
        String domain = d.getString("domain");
        JSONArray weeks = d.optJSONArray("weeks");
        if (weeks == null) weeks = new JSONArray().put(d);
        JSONArray plans = new JSONArray();
        for (int i = 0; i < weeks.length(); i++) plans.put(formalWeek(uid, weeks.getJSONObject(i), domain));
        JSONObject first = plans.getJSONObject(0);
        Store.update(uid, "/coach/plan/drafts", id, new JSONObject().put("adopted", true)
                .put("adopted_plan_id", first.getString("plan_id")).put("adopted_plan", first), true);
        return new JSONObject().put("draft_id", id).put("revision", d.getLong("revision"))
                .put("week_start", d.getString("week_start")).put("adopted", true)
                .put("adopted_plan_id", first.getString("plan_id")).put("plan", first).put("plans", plans);
    }

    // ---- formal plan ----

    static JSONObject weekPlan(long uid, String domain, LocalDate day) throws Exception {
        LocalDate monday = day.with(DayOfWeek.MONDAY);
        String name = "/coach/plan/weeks/" + domain + "/" + monday;
        return Store.hasDoc(uid, name) ? Store.doc(uid, name) : null;
    }

    static JSONObject plan(long uid, String domain, LocalDate day) throws Exception {
        JSONObject plan = weekPlan(uid, domain, day);
        return new JSONObject().put("plan", plan == null ? JSONObject.NULL : plan)
                .put("launch_blocked_reason", JSONObject.NULL);
    }

    static JSONObject today(long uid, String domain) throws Exception {
        LocalDate day = LocalDate.now(ZoneId.systemDefault());
        JSONObject plan = weekPlan(uid, domain, day);
        JSONObject session = null;
        JSONArray sessions = plan == null ? new JSONArray() : plan.getJSONArray("sessions");
        for (int i = 0; i < sessions.length(); i++) {
            if (day.toString().equals(sessions.getJSONObject(i).getString("scheduled_date"))) session = sessions.getJSONObject(i);
        }
        return new JSONObject().put("session", session == null ? JSONObject.NULL : session);
    }

    /**
     * accept, skip or reschedule one session at its expected revision: accept and skip take a
     * planned session and keep its revision, a reschedule moves it to the next revision.
     */
    static Object action(long uid, String sessionId, JSONObject body) throws Exception {
        String key = weekOf(uid, sessionId);
        if (key == null) return Reply.error(404, "session_not_found");
        JSONObject plan = Store.doc(uid, key);
        JSONObject s = sessionIn(plan, sessionId);
        if (body.optLong("expected_revision") != s.getLong("revision")) return Reply.error(409, "revision_conflict");
        String action = body.optString("action");
        if ((action.equals("accept") || action.equals("skip")) && !s.getString("status").equals("planned")) {
            return Reply.error(409, "session_state_conflict");
        }
        if (action.equals("accept")) s.put("status", "accepted");
        else if (action.equals("skip")) s.put("status", "skipped");
        else if (action.equals("reschedule")) {
            s.put("scheduled_date", body.getString("scheduled_date")).put("revision", s.getLong("revision") + 1);
        } else return Reply.error(400, "unknown_action");
        Store.putDoc(uid, key, plan);
        return new JSONObject().put("accepted", true).put("duplicate", false).put("plan_id", s.getString("plan_id"))
                .put("plan_session_id", sessionId).put("revision", s.getLong("revision"))
                .put("scheduled_date", s.getString("scheduled_date")).put("status", s.getString("status"))
                .put("session", s).put("client_action_id", body.optString("client_action_id")).put("plan", plan);
    }

    /** The name of the adopted week that holds the plan session, or null. */
    static String weekOf(long uid, String sessionId) throws Exception {
        JSONArray index = Store.list(uid, "/coach/plan/weeks-index");
        for (int w = 0; w < index.length(); w++) {
            String name = index.getJSONObject(w).getString("name");
            if (sessionIn(Store.doc(uid, name), sessionId) != null) return name;
        }
        return null;
    }

    /** The session of the plan week with that id, or null. */
    static JSONObject sessionIn(JSONObject plan, String sessionId) throws Exception {
        JSONArray sessions = plan.getJSONArray("sessions");
        for (int i = 0; i < sessions.length(); i++) {
            if (sessionId.equals(sessions.getJSONObject(i).getString("plan_session_id"))) return sessions.getJSONObject(i);
        }
        return null;
    }

    static final String REPORTS = "/me/training-sessions";

    /**
     * Keeps a finished workout's report once per client execution id and gives it back (the app
     * drops it from its outbox on seeing its id); a report of a plan session that was completed or
     * partly done gives that session its status.
     */
    static Object report(long uid, JSONObject body) throws Exception {
        String executionId = body.optString("client_execution_id");
        if (!executionId.startsWith("android-exec-")) return Reply.error(422, "client_execution_id");
        String status = body.optString("status");
        if (!java.util.Set.of("completed", "partial", "aborted").contains(status)) return Reply.error(422, "status");
        JSONArray kept = Store.list(uid, REPORTS);
        for (int i = 0; i < kept.length(); i++) {
            if (executionId.equals(kept.getJSONObject(i).optString("client_execution_id"))) return kept.getJSONObject(i);
        }
        String sessionId = body.optString("plan_session_id");
        if (!sessionId.isEmpty()) {
            String week = weekOf(uid, sessionId);
            if (week == null) return Reply.error(404, "session_not_found");
            JSONObject plan = Store.doc(uid, week);
            if (!status.equals("aborted")) sessionIn(plan, sessionId).put("status", status);
            Store.putDoc(uid, week, plan);
        }
        return Store.add(uid, REPORTS, body);
    }

    // ---- training calendar: booked times of the adopted sessions ----

    static final String ZONE = "Asia/Shanghai";
    static final String BOOKINGS = "/coach/plan/schedule/bookings";
    static final String CANDIDATES = "/coach/plan/schedule/candidates";

    /** Every session of the adopted weeks of domain. */
    static java.util.List<JSONObject> sessions(long uid, String domain) throws Exception {
        java.util.List<JSONObject> all = new java.util.ArrayList<>();
        JSONArray index = Store.list(uid, "/coach/plan/weeks-index");
        for (int w = 0; w < index.length(); w++) {
            String name = index.getJSONObject(w).getString("name");
            if (!name.startsWith("/coach/plan/weeks/" + domain + "/")) continue;
            JSONArray sessions = Store.doc(uid, name).getJSONArray("sessions");
            for (int i = 0; i < sessions.length(); i++) all.add(sessions.getJSONObject(i));
        }
        return all;
    }

    static Object duration(JSONObject session) {
        JSONObject target = session.optJSONObject("target");
        return target == null || !target.has("duration_sec") ? JSONObject.NULL : target.opt("duration_sec");
    }

    /** A session as the calendar lists it, with its booked time when it has one. */
    static JSONObject calendarSession(JSONObject s, JSONObject booking) throws Exception {
        JSONObject out = new JSONObject().put("plan_session_id", s.getString("plan_session_id"))
                .put("session_revision", s.getLong("revision")).put("scheduled_date", s.getString("scheduled_date"))
                .put("status", s.getString("status")).put("type", s.getString("type")).put("title", s.getString("title"))
                .put("sport_type", s.getString("sport_type")).put("duration_seconds", duration(s));
        if (booking != null && booking.getString("status").equals("confirmed")) {
            // A session moved or changed since it was booked keeps its time only as stale.
            boolean current = booking.getString("scheduled_date").equals(s.getString("scheduled_date"))
                    && booking.getLong("session_revision") == s.getLong("revision");
            out.put("schedule", new JSONObject().put("timezone", booking.getString("timezone"))
                    .put("start_at", booking.getString("start_at")).put("end_at", booking.getString("end_at"))
                    .put("status", current ? "confirmed" : "stale").put("revision", booking.getLong("revision")));
        }
        return out;
    }

    /** The sessions of domain from from_date on for days days, with their booked times. */
    static Object calendar(long uid, String domain, LocalDate from, int days) throws Exception {
        if (days < 1 || days > 63) return Reply.error(422, "days");
        JSONObject bookings = Store.doc(uid, BOOKINGS);
        JSONArray out = new JSONArray();
        for (JSONObject s : sessions(uid, domain)) {
            LocalDate day = LocalDate.parse(s.getString("scheduled_date"));
            if (day.isBefore(from) || !day.isBefore(from.plusDays(days))) continue;
            out.put(calendarSession(s, bookings.optJSONObject(s.getString("plan_session_id"))));
        }
        return new JSONObject().put("from_date", from.toString()).put("days", days).put("timezone", ZONE)
                .put("domain", domain).put("sessions", out)
                .put("memory", new JSONObject().put("state", "not_selected").put("hints", new JSONArray()));
    }

    static String offset(java.time.Instant at, ZoneId zone) {
        return at.atZone(zone).toOffsetDateTime().toString();
    }

    /**
     * Candidate times for the planned sessions on the windows' dates: each session starts at its
     * window's start (or in a few seconds, when that start has passed) and must end within the
     * window without meeting another booked time; the others are listed with the reason.
     */
    static Object candidates(long uid, JSONObject body) throws Exception {
        ZoneId zone = ZoneId.of(body.getString("timezone"));
        String domain = body.optString("domain", "running");
        java.time.Instant now = java.time.Instant.now();
        JSONObject bookings = Store.doc(uid, BOOKINGS);
        JSONArray windows = body.getJSONArray("windows");
        JSONArray entries = new JSONArray();
        JSONArray unscheduled = new JSONArray();
        java.util.List<java.time.Instant[]> taken = new java.util.ArrayList<>();
        for (java.util.Iterator<String> it = bookings.keys(); it.hasNext(); ) {
            JSONObject b = bookings.getJSONObject(it.next());
            if (b.getString("status").equals("confirmed")) {
                taken.add(new java.time.Instant[] {java.time.OffsetDateTime.parse(b.getString("start_at")).toInstant(),
                        java.time.OffsetDateTime.parse(b.getString("end_at")).toInstant()});
            }
        }
        java.util.List<JSONObject> planned = sessions(uid, domain);
        for (int i = 0; i < windows.length(); i++) {
            JSONObject w = windows.getJSONObject(i);
            LocalDate date = LocalDate.parse(w.getString("date"));
            for (JSONObject s : planned) {
                if (!s.getString("scheduled_date").equals(date.toString()) || s.getString("type").equals("rest")) continue;
                JSONObject gap = new JSONObject().put("scheduled_date", date.toString()).put("title", s.getString("title"));
                Object seconds = duration(s);
                java.time.Instant start = date.atTime(java.time.LocalTime.parse(w.getString("start_time"))).atZone(zone).toInstant();
                java.time.Instant limit = date.atTime(java.time.LocalTime.parse(w.getString("end_time"))).atZone(zone).toInstant();
                if (!start.isAfter(now)) start = now.plusSeconds(3).truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
                String reason = null;
                if (!s.getString("status").equals("planned")) reason = "session_not_planned";
                else if (seconds == JSONObject.NULL) reason = "duration_unknown";
                else if (!limit.isAfter(now)) reason = "not_future";
                java.time.Instant end = seconds == JSONObject.NULL ? start : start.plusSeconds(((Number) seconds).longValue());
                if (reason == null && end.isAfter(limit)) reason = "insufficient_window";
                for (java.time.Instant[] t : taken) {
                    if (reason == null && start.isBefore(t[1]) && t[0].isBefore(end)) reason = "time_conflict";
                }
                if (reason != null) {
                    unscheduled.put(gap.put("reason", reason));
                    continue;
                }
                taken.add(new java.time.Instant[] {start, end});
                entries.put(new JSONObject().put("plan_session_id", s.getString("plan_session_id"))
                        .put("session_revision", s.getLong("revision")).put("scheduled_date", date.toString())
                        .put("status", "planned").put("type", s.getString("type")).put("title", s.getString("title"))
                        .put("duration_seconds", seconds).put("sport_type", domain).put("timezone", zone.getId())
                        .put("start_at", offset(start, zone)).put("end_at", offset(end, zone)));
            }
        }
        String id = "cand_" + Store.nextId();
        JSONObject candidate = new JSONObject().put("candidate_id", id).put("revision", 1)
                .put("expires_at", offset(now.plusSeconds(900), zone)).put("entries", entries)
                .put("unscheduled", unscheduled).put("memory_state", "not_selected");
        Store.add(uid, CANDIDATES, new JSONObject(candidate.toString()).put("id", id));
        return candidate;
    }

    /** Books every entry of a candidate at its revision, once and before it expires. */
    static Object confirm(long uid, String id, JSONObject body) throws Exception {
        JSONObject candidate = Store.find(uid, CANDIDATES, id);
        if (candidate == null) return Reply.error(404, "candidate_not_found");
        if (candidate.optBoolean("used") || body.optLong("revision") != candidate.getLong("revision")) {
            return Reply.error(409, "candidate_revision_conflict");
        }
        if (!java.time.OffsetDateTime.parse(candidate.getString("expires_at")).toInstant().isAfter(java.time.Instant.now())) {
            return Reply.error(410, "candidate_expired");
        }
        JSONObject bookings = Store.doc(uid, BOOKINGS);
        JSONArray entries = candidate.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            JSONObject previous = bookings.optJSONObject(e.getString("plan_session_id"));
            bookings.put(e.getString("plan_session_id"), new JSONObject().put("timezone", e.getString("timezone"))
                    .put("start_at", e.getString("start_at")).put("end_at", e.getString("end_at")).put("status", "confirmed")
                    .put("revision", previous == null ? 1 : previous.getLong("revision") + 1)
                    .put("session_revision", e.getLong("session_revision")).put("scheduled_date", e.getString("scheduled_date")));
        }
        Store.putDoc(uid, BOOKINGS, bookings);
        Store.update(uid, CANDIDATES, id, new JSONObject().put("used", true), true);
        return new JSONObject().put("confirmed", true).put("candidate_id", id).put("revision", candidate.getLong("revision"));
    }

    /** Cancels a session's booked time at its schedule revision; the session itself stays. */
    static Object cancel(long uid, String sessionId, JSONObject body) throws Exception {
        JSONObject bookings = Store.doc(uid, BOOKINGS);
        JSONObject booking = bookings.optJSONObject(sessionId);
        if (booking == null || !booking.getString("status").equals("confirmed")) return Reply.error(404, "schedule_not_found");
        if (body.optLong("schedule_revision") != booking.getLong("revision")) return Reply.error(409, "schedule_revision_conflict");
        long revision = booking.getLong("revision") + 1;
        bookings.put(sessionId, booking.put("status", "cancelled").put("revision", revision));
        Store.putDoc(uid, BOOKINGS, bookings);
        return new JSONObject().put("cancelled", true).put("plan_session_id", sessionId)
                .put("session_revision", body.optLong("session_revision")).put("schedule_revision", revision);
    }

    /** Makes the week (week_start, else this week) of the domain's adopted draft anew from its answers. */
    static Object regenerate(long uid, JSONObject body) throws Exception {
        String domain = body.optString("domain", "running");
        LocalDate start = body.has("week_start") ? LocalDate.parse(body.getString("week_start"))
                : LocalDate.now(ZoneId.systemDefault()).with(DayOfWeek.MONDAY);
        JSONArray drafts = Store.list(uid, "/coach/plan/drafts");
        for (int i = drafts.length() - 1; i >= 0; i--) {
            JSONObject d = drafts.getJSONObject(i);
            if (!d.optBoolean("adopted") || !domain.equals(d.optString("domain"))) continue;
            JSONObject plan = formalWeek(uid, week(d.getString("id"), d.getLong("revision"), start, domain,
                    d.optJSONObject("answers") == null ? new JSONObject() : d.getJSONObject("answers")), domain);
            return new JSONObject().put("regenerated", true).put("plan", plan);
        }
        return Reply.error(404, "no_adopted_plan");
    }

    // ---- presets ----

    static JSONArray presets() throws Exception {
        return new JSONArray()
                .put(preset("5k_beginner", "5 公里入门", "从走跑结合到连续跑完 5 公里", 8, 3))
                .put(preset("10k_improve", "10 公里提升", "节奏跑与间歇提升 10 公里成绩", 10, 4))
                .put(preset("half_marathon", "半程马拉松", "逐步拉长长距离，完成半马", 12, 4));
    }

    static JSONObject preset(String key, String title, String summary, int weeks, int perWeek) throws Exception {
        return new JSONObject().put("key", key).put("title", title).put("summary", summary).put("weeks", weeks)
                .put("sessions_per_week", perWeek);
    }

    static Object startPreset(long uid, JSONObject body) throws Exception {
        JSONArray all = presets();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (p.getString("key").equals(body.optString("preset_key"))) {
                JSONObject started = Store.add(uid, "/coach/plan/preset-plans", new JSONObject(body.toString())
                        .put("weeks_total", p.getInt("weeks")));
                return started;
            }
        }
        return Reply.error(404, "preset_not_found");
    }

    // ---- companion coach: today's readiness, preferences, episodes, deliveries, activity facts ----

    /** The latest readiness the user filled in, or nothing (204) before the first. */
    static Object latestReadiness(long uid) throws Exception {
        return Store.hasDoc(uid, "/coach/readiness/latest") ? Store.doc(uid, "/coach/readiness/latest") : null;
    }

    /** Keeps a readiness check-in (five 0–10 scores and minutes) and gives it back with a decision. */
    static Object saveReadiness(long uid, JSONObject body) throws Exception {
        if (body.optString("client_checkin_id").isEmpty() || body.optString("observed_at").isEmpty()) {
            return Reply.error(422, "client_checkin_id and observed_at are required");
        }
        double pain = body.optDouble("pain_score", 0);
        String message = pain >= 5 ? "疼痛较明显，今天先休息，必要时就医" : body.optDouble("fatigue_score", 0) >= 7
                ? "疲劳偏高，今天以轻松活动为主" : "状态可以，按计划训练";
        JSONObject saved = new JSONObject(body.toString())
                .put("decision", new JSONObject().put("message", message).put("reasons", new JSONArray()));
        return Store.putDoc(uid, "/coach/readiness/latest", saved);
    }

    static JSONObject preferences(long uid) throws Exception {
        JSONObject stored = Store.doc(uid, "/companion/preferences");
        JSONObject prefs = new JSONObject().put("enabled", false).put("consent_version", 0)
                .put("timezone", "Asia/Shanghai").put("quiet_start_minute", 1320).put("quiet_end_minute", 480)
                .put("silenced_until", JSONObject.NULL).put("cooldown_until", JSONObject.NULL);
        for (java.util.Iterator<String> it = stored.keys(); it.hasNext(); ) {
            String key = it.next();
            prefs.put(key, stored.get(key));
        }
        return prefs;
    }

    /** Consent (enabled with consent_version 1) and quiet hours; minutes must lie within a day. */
    static Object savePreferences(long uid, JSONObject body) throws Exception {
        for (String key : new String[] {"quiet_start_minute", "quiet_end_minute"}) {
            int minute = body.optInt(key, 0);
            if (minute < 0 || minute >= 1440) return Reply.error(422, key);
        }
        if (body.optBoolean("enabled") && body.optInt("consent_version") != 1) return Reply.error(422, "consent_version");
        JSONObject copy = new JSONObject(body.toString());
        copy.remove("client_action_id");
        Store.mergeDoc(uid, "/companion/preferences", copy);
        return preferences(uid);
    }

    static Object episodeAction(long uid, String id, JSONObject body) throws Exception {
        JSONObject episode = Routes.found(Store.find(uid, "/companion/episodes", id));
        String action = body.optString("action");
        String state = switch (action) {
            case "accept", "reschedule", "rest" -> "accepted";
            case "decline", "revoke" -> "declined";
            case "complete" -> "completed";
            default -> null;
        };
        if (state == null) return Reply.error(422, "action");
        JSONObject change = new JSONObject().put("state", state);
        if (body.has("due_at")) {
            change.put("commitment", new JSONObject().put("due_at", body.get("due_at"))
                    .put("revision", episode.optJSONObject("commitment") == null ? 1
                            : episode.getJSONObject("commitment").optLong("revision") + 1));
        }
        Store.update(uid, "/companion/episodes", id, change, true);
        return new JSONObject().put("episode_id", id).put("state", state).put("training_plan_changed", false);
    }

    static Object deliveryAction(long uid, String id, String action) throws Exception {
        if (!action.equals("read") && !action.equals("acknowledge")) return Reply.error(404, "Not Found");
        String state = action.equals("read") ? "read" : "acknowledged";
        Routes.found(Store.update(uid, "/companion/deliveries", id, new JSONObject().put("state", state), true));
        return new JSONObject().put("delivery_id", id).put("state", state);
    }

    /** The user's effort (0–10) for one activity; expected_revision must be the stored revision. */
    static Object activityFeedback(long uid, String source, JSONObject body) throws Exception {
        JSONObject all = Store.doc(uid, "/companion/feedback");
        long revision = all.optJSONObject(source) == null ? 0 : all.getJSONObject(source).optLong("revision");
        if (body.optLong("expected_revision", -1) != revision) return Reply.error(409, "revision_conflict");
        double rpe = body.optDouble("session_rpe", -1);
        if (!(rpe >= 0 && rpe <= 10)) return Reply.error(422, "session_rpe");
        JSONObject saved = new JSONObject().put("source_id", source).put("session_rpe", rpe).put("revision", revision + 1);
        Store.putDoc(uid, "/companion/feedback", all.put(source, saved));
        return saved;
    }

    /** The recent seven days of stored runs as activity facts, with the effort the user gave. */
    static Object insight(long uid, JSONObject body, boolean explain) throws Exception {
        JSONObject feedback = Store.doc(uid, "/companion/feedback");
        JSONArray runs = Store.list(uid, "/runs");
        JSONArray activities = new JSONArray();
        java.time.Instant since = java.time.Instant.now().minusSeconds(7L * 86400);
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            java.time.Instant started;
            try {
                started = java.time.Instant.parse(run.optString("started_at"));
            } catch (Exception e) {
                continue;
            }
            if (started.isBefore(since)) continue;
            String source = "run:" + run.get("id");
            JSONObject given = feedback.optJSONObject(source);
            activities.put(new JSONObject().put("source_id", source).put("domain", run.optString("sport_type", "running"))
                    .put("occurred_at", run.optString("started_at")).put("duration_s", run.optLong("duration_s"))
                    .put("training_duration_known", true).put("rpe_revision", given == null ? 0 : given.optLong("revision"))
                    .put("session_rpe", given == null ? JSONObject.NULL : given.get("session_rpe")));
        }
        String text = activities.length() == 0 ? "近 7 天没有可信运动记录。"
                : "近 7 天有 " + activities.length() + " 次运动记录。";
        return new JSONObject().put("explanation", explain ? text : "").put("engine", "domain_rules")
                .put("dsh_status", explain ? "unavailable" : "not_requested").put("recent_activities", activities);
    }
}
