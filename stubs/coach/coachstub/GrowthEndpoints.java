// Stand-in for the coach service's growth paths: training thresholds (FTP, threshold pace, wheel),
// growth level and daily check-in, and the invite code, all computed from what each user posted.
package coachstub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

final class GrowthEndpoints implements CoachStub.Endpoints {
    static final int[] LEVELS = {0, 150, 400, 800, 1400, 2200, 3200, 4500, 6000, 8000};
    /** The level titles that the app knows and translates (SaveRunActivity's level line). */
    static final String[] TITLES = {"出发者", "行者", "疾行者", "进阶者", "坚韧者", "疾风", "长距离", "精英", "大师", "传奇"};

    @Override
    public void register(Routes r) {
        r.get("/me/training-thresholds", c -> thresholds(c.owner()));
        r.put("/me/training-thresholds", c -> saveThresholds(c.owner(), c.json()));
        r.patch("/me/training-thresholds", c -> saveThresholds(c.owner(), c.json()));
        r.get("/me/growth", c -> growth(c.owner()));
        r.post("/me/growth/checkin", c -> checkin(c.owner()));
        r.get("/me/invite", c -> invite(c.owner()));
        r.post("/me/invite/redeem", c -> redeem(c.owner(), c.json().optString("code")));
    }

    static JSONObject thresholds(long uid) throws Exception {
        if (Store.hasDoc(uid, "/me/training-thresholds")) return Store.doc(uid, "/me/training-thresholds");
        return new JSONObject().put("ftp_w", JSONObject.NULL).put("threshold_pace_s_per_km", JSONObject.NULL)
                .put("wheel_circumference_mm", JSONObject.NULL).put("revision", 0)
                .put("source", JSONObject.NULL).put("effective_at", JSONObject.NULL);
    }

    /** Saves the three values when expected_revision is the stored revision; 409 otherwise. */
    static Object saveThresholds(long uid, JSONObject body) throws Exception {
        JSONObject current = thresholds(uid);
        if (body.optLong("expected_revision", -1) != current.getLong("revision")) {
            return Reply.error(409, "revision_conflict");
        }
        JSONObject saved = new JSONObject();
        for (String key : new String[] {"ftp_w", "threshold_pace_s_per_km", "wheel_circumference_mm"}) {
            saved.put(key, body.has(key) ? body.get(key) : current.get(key));
        }
        saved.put("revision", current.getLong("revision") + 1).put("source", "manual")
                .put("effective_at", Instant.now().toString());
        return Store.putDoc(uid, "/me/training-thresholds", saved);
    }

    static LocalDate today() {
        return LocalDate.now(ZoneId.systemDefault());
    }

    /**
     * Checks the user in for today: {"growth": the growth after it, "receipt": the award receipt,
     * or null when today was already checked in}. A check-in earns 20 XP, the seventh day in a row
     * 30 XP more.
     */
    static Object checkin(long uid) throws Exception {
        JSONObject before = growth(uid);
        JSONObject doc = Store.doc(uid, "/me/growth");
        JSONArray days = doc.optJSONArray("checkins");
        if (days == null) days = new JSONArray();
        String day = today().toString();
        boolean already = false;
        for (int i = 0; i < days.length(); i++) already |= day.equals(days.getString(i));
        if (already) return new JSONObject().put("growth", before).put("receipt", JSONObject.NULL);
        int streak = before.getJSONObject("checkin").getInt("streak") + 1;
        int award = streak % 7 == 0 ? CHECKIN_XP + STREAK_BONUS_XP : CHECKIN_XP;
        days.put(day);
        JSONObject awards = doc.optJSONObject("awards");
        if (awards == null) awards = new JSONObject();
        awards.put(day, award);
        long receiptId = doc.optLong("receipt_seq", 0) + 1;
        Store.putDoc(uid, "/me/growth", doc.put("checkins", days).put("awards", awards).put("receipt_seq", receiptId));
        JSONObject after = growth(uid);
        JSONObject receipt = new JSONObject().put("version", 1).put("source", "server")
                .put("basis", "checkin_award").put("id", receiptId).put("day", day)
                .put("awarded_xp", award)
                .put("xp_before", before.getJSONObject("xp").getInt("total"))
                .put("xp_after", after.getJSONObject("xp").getInt("total"))
                .put("level_before", before.getJSONObject("level"))
                .put("level_after", after.getJSONObject("level"));
        return new JSONObject().put("growth", after).put("receipt", receipt);
    }

    static final int CHECKIN_XP = 20;
    static final int STREAK_BONUS_XP = 30;

    /** XP: 20 for each stored run, what each check-in was awarded, 50 for each credited invite. */
    static JSONObject growth(long uid) throws Exception {
        JSONArray days = Store.doc(uid, "/me/growth").optJSONArray("checkins");
        if (days == null) days = new JSONArray();
        java.util.Set<String> checked = new java.util.HashSet<>();
        for (int i = 0; i < days.length(); i++) checked.add(days.getString(i));
        int credited = Store.list(uid, "/me/invitees").length();
        int exercise = 20 * Store.list(uid, "/runs").length();
        JSONObject awards = Store.doc(uid, "/me/growth").optJSONObject("awards");
        int checkinXp = 0;
        for (String day : checked) checkinXp += awards == null ? CHECKIN_XP : awards.optInt(day, CHECKIN_XP);
        int total = exercise + checkinXp + 50 * credited;
        int level = 1;
        while (level < 10 && total >= LEVELS[level]) level++;
        int floor = LEVELS[level - 1];
        Object next = level == 10 ? JSONObject.NULL : LEVELS[level];
        int progress = level == 10 ? 100 : (int) Math.floor((total - floor) * 100.0 / (LEVELS[level] - floor) + 0.5);
        int toNext = level == 10 ? 0 : LEVELS[level] - total;
        LocalDate today = today();
        JSONArray history = new JSONArray();
        for (int i = 6; i >= 0; i--) {
            String day = today.minusDays(i).toString();
            history.put(new JSONObject().put("day", day).put("checked", checked.contains(day)));
        }
        int streak = 0;
        for (LocalDate d = checked.contains(today.toString()) ? today : today.minusDays(1);
             checked.contains(d.toString()); d = d.minusDays(1)) {
            streak++;
        }
        return new JSONObject().put("version", 1).put("source", "server")
                .put("xp", new JSONObject().put("total", total).put("exercise", exercise)
                        .put("checkin", checkinXp).put("invite", 50 * credited))
                .put("level", new JSONObject().put("number", level).put("title", TITLES[level - 1])
                        .put("floor", floor).put("next", next).put("progress", progress).put("to_next", toNext))
                .put("checkin", new JSONObject().put("today", today.toString())
                        .put("checked_today", checked.contains(today.toString())).put("streak", streak)
                        .put("total", checked.size()).put("history", history))
                .put("invites", new JSONObject().put("count", credited).put("credited", credited));
    }

    /** The user's invite code (from the user id) and how many invitees were credited. */
    static JSONObject invite(long uid) throws Exception {
        String code = Long.toString(uid, 36).toUpperCase();
        while (code.length() < 6) code = "0" + code;
        int invitees = Store.list(uid, "/me/invitees").length();
        return new JSONObject().put("code", "R" + code).put("invitees_count", invitees)
                .put("rewards_granted", invitees);
    }

    /** Credits the inviter whose code this is, once per invitee; 404 for an unknown code, 409 for one's own or a second redemption. */
    static Object redeem(long uid, String code) throws Exception {
        String text = code.trim().toUpperCase();
        long inviter;
        try {
            inviter = text.startsWith("R") ? Long.parseLong(text.substring(1), 36) : 0;
        } catch (NumberFormatException e) {
            inviter = 0;
        }
        if (inviter <= 0 || !Store.hasDoc(inviter, "/me")) return Reply.error(404, "invite_not_found");
        if (inviter == uid || Store.doc(uid, "/me/invited_by").has("user_id")) return Reply.error(409, "already_redeemed");
        Store.putDoc(uid, "/me/invited_by", new JSONObject().put("user_id", inviter));
        Store.add(inviter, "/me/invitees", new JSONObject().put("user_id", uid));
        return new JSONObject().put("redeemed", true).put("inviter_code", invite(inviter).getString("code"));
    }
}
