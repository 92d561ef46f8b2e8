// Stand-in for the coach service's daily and social paths: nutrition (meal estimates computed from
// the text, confirmed meals), water log and goal, weather from the coordinates, run groups and
// invite codes, intercom rooms, the leaderboard of stored runs, and remote push registration.
package coachstub;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DailyEndpoints implements CoachStub.Endpoints {
    @Override
    public void register(Routes r) {
        r.get("/nutrition/today", c -> nutritionToday(c.owner()));
        r.post("/nutrition/preview", c -> preview(c.json()));
        r.post("/nutrition/confirm", c -> confirm(c.owner(), c.json()));
        r.get("/nutrition/weather", c -> weather(c.query.get("lat"), c.query.get("lng")));
        r.get("/nutrition/water/today", c -> waterToday(c.owner()));
        r.post("/nutrition/water", c -> addWater(c.owner(), c.json()));
        r.delete("/nutrition/water/{id}", c -> {
            Routes.found(Store.remove(c.owner(), "/nutrition/water", c.param("id")));
            return waterToday(c.owner());
        });
        r.patch("/nutrition/water/goal", c -> {
            Store.mergeDoc(c.owner(), "/nutrition/water/goal", c.json());
            return waterToday(c.owner());
        });
        r.get("/groups", c -> new JSONObject().put("groups", Store.list(0, "/groups")));
        r.post("/groups", c -> createGroup(c.owner(), c.json()));
        r.post("/groups/join", c -> joinGroup(c.owner(), c.json().optString("code")));
        r.post("/groups/{id}/invite", c -> groupInvite(c.param("id"), c.json()));
        r.post("/intercom/rooms", c -> createRoom(c.owner()));
        r.post("/intercom/rooms/join", c -> joinRoom(c.owner(), c.json().optString("code")));
        r.get("/intercom/rooms/{id}", c -> Routes.found(Store.find(0, "/intercom/rooms", c.param("id"))));
        r.delete("/intercom/rooms/{id}/members/me", c -> leaveRoom(c.owner(), c.param("id")));
        r.get("/leaderboard", c -> leaderboard(c.owner(), c.query.get("period")));
        r.get("/leaderboard/me/region", c -> Store.doc(c.owner(), "/leaderboard/me/region"));
        r.put("/leaderboard/me/region", c -> Store.putDoc(c.owner(), "/leaderboard/me/region", c.json()));
        r.get("/leaderboard/me/exclusions", c -> new JSONObject().put("items", Store.list(c.owner(), "/leaderboard/exclusions")));
        r.post("/me/push/register", c -> pushRegister(c.owner(), c.json()));
        r.post("/me/push/status", c -> pushStatus(c.owner()));
        r.post("/me/push/unbind", c -> {
            Store.putDoc(c.owner(), "/me/push", new JSONObject());
            return new JSONObject().put("enabled", false);
        });
        r.get("/me/push/payloads/{id}", c -> Routes.found(Store.find(c.owner(), "/me/push/payloads", c.param("id"))));
    }

    // ---- nutrition ----

    static String today() {
        return LocalDate.now(ZoneId.systemDefault()).toString();
    }

    /** A rough estimate from the description: 150 kcal per listed food, split 20/50/30 % as protein, carbs, fat. */
    static JSONObject preview(JSONObject body) throws Exception {
        String text = body.optString("text", body.optString("description", "")).trim();
        int foods = Math.max(1, text.split("[，,、和 ]+").length);
        int kcal = 150 * foods;
        return new JSONObject().put("source", "text").put("description", text).put("kcal", kcal)
                .put("protein_g", Math.round(kcal * 0.2 / 4 * 10) / 10.0).put("carb_g", Math.round(kcal * 0.5 / 4 * 10) / 10.0)
                .put("fat_g", Math.round(kcal * 0.3 / 9 * 10) / 10.0).put("meal_type", body.optString("meal_type", "午餐"))
                .put("eaten_at", Instant.now().toString()).put("requires_confirmation", true).put("saved", false);
    }

    static JSONObject confirm(long uid, JSONObject body) throws Exception {
        JSONObject meal = Store.add(uid, "/nutrition/meals", body.put("day", today()));
        return new JSONObject(meal.toString()).put("saved", true);
    }

    static JSONObject nutritionToday(long uid) throws Exception {
        JSONArray meals = Store.list(uid, "/nutrition/meals");
        JSONArray todays = new JSONArray();
        double kcal = 0, protein = 0, carb = 0, fat = 0;
        for (int i = 0; i < meals.length(); i++) {
            JSONObject m = meals.getJSONObject(i);
            if (!today().equals(m.optString("day"))) continue;
            todays.put(m);
            kcal += m.optDouble("kcal", 0);
            protein += m.optDouble("protein_g", 0);
            carb += m.optDouble("carb_g", 0);
            fat += m.optDouble("fat_g", 0);
        }
        return new JSONObject().put("date", today()).put("meals", todays).put("total_kcal", Math.round(kcal))
                .put("protein_g", protein).put("carb_g", carb).put("fat_g", fat).put("count", todays.length());
    }

    /** Weather made from the coordinates: warmer nearer the equator. */
    static JSONObject weather(String lat, String lng) throws Exception {
        double la = lat == null ? 0 : Double.parseDouble(lat);
        int temp = (int) Math.round(30 - Math.abs(la) * 0.5);
        return new JSONObject().put("temperature_c", temp).put("summary", temp > 28 ? "炎热，注意补水" : "适宜运动")
                .put("lat", la).put("lng", lng == null ? 0 : Double.parseDouble(lng));
    }

    static JSONObject waterToday(long uid) throws Exception {
        JSONArray all = Store.list(uid, "/nutrition/water");
        JSONArray logs = new JSONArray();
        int total = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject w = all.getJSONObject(i);
            if (!today().equals(w.optString("day"))) continue;
            logs.put(w);
            total += w.optInt("ml");
        }
        JSONObject goal = Store.doc(uid, "/nutrition/water/goal");
        int goalMl = goal.optInt("goal_ml", 2000);
        return new JSONObject().put("total_ml", total).put("goal_ml", goalMl)
                .put("pct", Math.min(100, total * 100 / Math.max(1, goalMl)))
                .put("goal_hint", total >= goalMl ? "今日补水已达标" : "还差 " + (goalMl - total) + " ml")
                .put("logs", logs);
    }

    /** A repeated event id adds nothing, so a resent entry is counted once. */
    static JSONObject addWater(long uid, JSONObject body) throws Exception {
        JSONArray all = Store.list(uid, "/nutrition/water");
        String event = body.optString("client_event_id", body.optString("event_id", ""));
        for (int i = 0; i < all.length() && !event.isEmpty(); i++) {
            if (event.equals(all.getJSONObject(i).optString("client_event_id", all.getJSONObject(i).optString("event_id")))) {
                return waterToday(uid);
            }
        }
        Store.add(uid, "/nutrition/water", body.put("day", today()));
        return waterToday(uid);
    }

    // ---- groups ----

    static String code() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) b.append(letters.charAt(random.nextInt(letters.length())));
        return b.toString();
    }

    static JSONObject createGroup(long uid, JSONObject body) throws Exception {
        JSONArray members = new JSONArray().put(uid);
        return Store.add(0, "/groups", new JSONObject().put("name", body.optString("name", "跑团"))
                .put("city", body.optString("city", "")).put("owner_id", uid).put("members", members)
                .put("member_count", 1).put("code", code()));
    }

    static Object joinGroup(long uid, String code) throws Exception {
        JSONArray groups = Store.list(0, "/groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            if (!code.equalsIgnoreCase(g.optString("code"))) continue;
            JSONArray members = g.getJSONArray("members");
            boolean in = false;
            for (int j = 0; j < members.length(); j++) in |= members.getLong(j) == uid;
            if (!in) members.put(uid);
            return Store.update(0, "/groups", g.get("id").toString(),
                    new JSONObject().put("members", members).put("member_count", members.length()), true);
        }
        return Reply.error(404, "group_not_found");
    }

    static Object groupInvite(String id, JSONObject body) throws Exception {
        JSONObject g = Routes.found(Store.find(0, "/groups", id));
        return new JSONObject().put("code", g.getString("code")).put("token", UUID.randomUUID().toString())
                .put("expires_in_days", body.optInt("expires_in_days", 7)).put("note", body.optString("note", ""));
    }

    // ---- intercom ----

    static JSONObject createRoom(long uid) throws Exception {
        String id = UUID.randomUUID().toString();
        return Store.add(0, "/intercom/rooms", new JSONObject().put("id", id).put("room_id", id).put("code", code())
                .put("owner_id", uid).put("members", new JSONArray().put(uid)));
    }

    static Object joinRoom(long uid, String code) throws Exception {
        JSONArray rooms = Store.list(0, "/intercom/rooms");
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.getJSONObject(i);
            if (!code.equalsIgnoreCase(room.optString("code"))) continue;
            JSONArray members = room.getJSONArray("members");
            if (members.length() >= 4) return Reply.error(409, "room_full");
            boolean in = false;
            for (int j = 0; j < members.length(); j++) in |= members.getLong(j) == uid;
            if (!in) members.put(uid);
            return Store.update(0, "/intercom/rooms", room.getString("id"), new JSONObject().put("members", members), true);
        }
        return Reply.error(404, "room_not_found");
    }

    static Object leaveRoom(long uid, String id) throws Exception {
        JSONObject room = Routes.found(Store.find(0, "/intercom/rooms", id));
        JSONArray members = new JSONArray();
        JSONArray old = room.getJSONArray("members");
        for (int j = 0; j < old.length(); j++) if (old.getLong(j) != uid) members.put(old.getLong(j));
        Store.update(0, "/intercom/rooms", id, new JSONObject().put("members", members), true);
        return null;
    }

    // ---- leaderboard ----

    /** The signed-in user's distance in the period, from the runs the user uploaded. */
    static JSONObject leaderboard(long uid, String period) throws Exception {
        JSONArray runs = Store.list(uid, "/runs");
        double km = 0;
        for (int i = 0; i < runs.length(); i++) km += runs.getJSONObject(i).optDouble("distance_m", 0) / 1000.0;
        JSONObject me = new JSONObject().put("rank", 1).put("user_id", uid).put("nickname", Store.doc(uid, "/me").optString("nickname", "我"))
                .put("value", Math.round(km * 100) / 100.0).put("is_me", true);
        return new JSONObject().put("period", period == null ? "week" : period).put("metric", "km")
                .put("entries", new JSONArray().put(me)).put("me", me);
    }

    // ---- push ----

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return s.toString();
    }

    /** Binds the installation to the account; pushes are sent to its binding from then on. */
    static JSONObject pushRegister(long uid, JSONObject body) throws Exception {
        JSONObject binding = new JSONObject().put("installation_id", body.optString("installation_id"))
                .put("generation", body.optLong("generation")).put("client_epoch", body.optString("client_epoch"))
                .put("fcm_token", body.optString("fcm_token")).put("binding_id", hex(16));
        Store.putDoc(uid, "/me/push", binding);
        return new JSONObject(binding.toString()).put("enabled", true).put("provider", "fcm")
                .put("configured", true).put("send_enabled", true).put("provider_acceptance_is_delivery", false);
    }

    static JSONObject pushStatus(long uid) throws Exception {
        boolean bound = Store.doc(uid, "/me/push").has("binding_id");
        return new JSONObject().put("provider", "fcm").put("configured", true).put("send_enabled", bound)
                .put("provider_acceptance_is_delivery", false);
    }

    /**
     * Queues a coach care push about episode for user uid's current binding and gives its id and
     * nonce, which a push message carries (for test code; the service sends pushes itself).
     */
    public static String[] queuePush(long uid, JSONObject episode) throws Exception {
        String id = hex(16);
        String nonce = hex(16);
        JSONObject binding = Store.doc(uid, "/me/push");
        Store.add(uid, "/me/push/payloads", new JSONObject().put("id", id).put("push_id", id)
                .put("binding_id", binding.optString("binding_id")).put("episode_id", episode.optString("episode_id"))
                .put("episode", episode).put("expires_at", Instant.now().plusSeconds(3600).toString()));
        return new String[] {id, nonce};
    }
}
