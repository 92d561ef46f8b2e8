// Stand-in for the coach service's daily and social paths: nutrition (meal estimates computed from
// the text or the photo's pixels, confirmed meals), water log and goal, weather from the coordinates,
// run groups and invite codes, intercom rooms, the leaderboard of stored runs, and remote push registration.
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
        r.post("/nutrition/preview", c -> AccountEndpoints.withoutAiConsent(c.owner()) != null
                ? AccountEndpoints.withoutAiConsent(c.owner()) : preview(c.json()));
        r.post("/nutrition/preview_photo", c -> AccountEndpoints.withoutAiConsent(c.owner()) != null
                ? AccountEndpoints.withoutAiConsent(c.owner()) : previewPhoto(c.json()));
        r.post("/nutrition/confirm", c -> confirm(c.owner(), c.json()));
        r.delete("/nutrition/log/{id}", c -> {
            Routes.found(Store.remove(c.owner(), "/nutrition/meals", c.param("id")));
            return nutritionToday(c.owner());
        });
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
        r.get("/groups", c -> myGroups(c.owner()));
        r.get("/groups/{id}", c -> groupDetail(c.owner(), c.param("id")));
        r.post("/groups", c -> createGroup(c.owner(), c.json()));
        r.post("/groups/join", c -> joinGroup(c.owner(), c.json().optString("token", c.json().optString("code"))));
        r.post("/groups/{id}/invite", c -> groupInvite(c.owner(), c.param("id"), c.json()));
        r.post("/intercom/rooms", c -> createRoom(c.owner()));
        r.post("/intercom/rooms/join", c -> joinRoom(c.owner(), c.json().optString("code")));
        r.get("/intercom/rooms/{id}", c -> roomOf(c.owner(), c.param("id")));
        r.delete("/intercom/rooms/{id}/members/me", c -> leaveRoom(c.owner(), c.param("id")));
        r.get("/leaderboard", c -> leaderboard(c.owner(), c.query));
        r.get("/leaderboard/me/region", c -> ownRegion(c.owner()));
        r.put("/leaderboard/me/region", c -> saveRegion(c.owner(), c.json()));
        r.post("/leaderboard/me/region", c -> saveRegion(c.owner(), c.json()));
        r.get("/leaderboard/me/exclusions", c -> exclusions(c.owner(), c.query));
        r.get("/runs/{id}/ranking", c -> runRanking(c.owner(), c.param("id")));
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

    /**
     * A stand-in for recognising the meal in a photo. In a readable image the pixels that differ
     * from the border colour (the plate or table) count as food: their share of the picture sets the
     * portion (100 to 900 kcal) and their dominant colour the kind (red meat, green vegetables, pale
     * staple food), which sets the protein/carbs/fat split. An image the JVM cannot read is sized by
     * its bytes (1 kcal per 40 bytes, 100 to 900 kcal) as a mixed meal.
     */
    static Object previewPhoto(JSONObject body) throws Exception {
        byte[] bytes;
        try {
            bytes = java.util.Base64.getMimeDecoder().decode(body.optString("image_b64", ""));
        } catch (IllegalArgumentException e) {
            return Reply.error(422, "image_b64");
        }
        if (bytes.length == 0) return Reply.error(422, "image_b64");
        java.awt.image.BufferedImage image = null;
        try {
            image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        } catch (java.io.IOException ignored) {
        }
        long kcal;
        String kind;
        String description;
        if (image == null) {
            kcal = Math.max(100, Math.min(900, bytes.length / 40));
            kind = "mixed";
            description = "照片中的餐食（混合）";
        } else {
            int w = image.getWidth(), h = image.getHeight();
            long[] border = new long[3];
            int borderCount = 0;
            for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) {
                if (x != 0 && y != 0 && x != w - 1 && y != h - 1) continue;
                int rgb = image.getRGB(x, y);
                border[0] += (rgb >> 16) & 0xff; border[1] += (rgb >> 8) & 0xff; border[2] += rgb & 0xff;
                borderCount++;
            }
            long[] food = new long[3];
            int foodCount = 0;
            for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                if (Math.abs(r - border[0] / borderCount) + Math.abs(g - border[1] / borderCount)
                        + Math.abs(b - border[2] / borderCount) < 60) continue;
                food[0] += r; food[1] += g; food[2] += b;
                foodCount++;
            }
            double share = (double) foodCount / ((long) w * h);
            kcal = 100 + Math.round(800 * share);
            long r = foodCount == 0 ? 0 : food[0] / foodCount, g = foodCount == 0 ? 0 : food[1] / foodCount,
                    b = foodCount == 0 ? 0 : food[2] / foodCount;
            kind = r > g + 30 && r > b + 30 ? "meat" : g > r + 20 && g > b + 20 ? "vegetables" : "staple";
            description = String.format(Locale.ROOT, "照片中的餐食（%s，约占画面 %d%%）",
                    "meat".equals(kind) ? "肉类" : "vegetables".equals(kind) ? "蔬菜" : "主食", Math.round(share * 100));
        }
        // Shares of the energy from protein, carbs and fat for each kind.
        double[] split = "meat".equals(kind) ? new double[] {0.4, 0.15, 0.45}
                : "vegetables".equals(kind) ? new double[] {0.2, 0.6, 0.2}
                : "staple".equals(kind) ? new double[] {0.1, 0.75, 0.15} : new double[] {0.2, 0.5, 0.3};
        return new JSONObject().put("source", "photo").put("description", description).put("kcal", kcal)
                .put("protein_g", Math.round(kcal * split[0] / 4 * 10) / 10.0).put("carb_g", Math.round(kcal * split[1] / 4 * 10) / 10.0)
                .put("fat_g", Math.round(kcal * split[2] / 9 * 10) / 10.0).put("meal_type", body.optString("meal_type", "午餐"))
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

    static boolean isMember(JSONObject group, long uid) throws Exception {
        JSONArray members = group.getJSONArray("members");
        for (int j = 0; j < members.length(); j++) if (members.getLong(j) == uid) return true;
        return false;
    }

    static String role(JSONObject group, long uid) {
        return group.optLong("owner_id") == uid ? "coach" : "member";
    }

    /** The groups the user belongs to, as a bare array, each with the user's role. */
    static JSONArray myGroups(long uid) throws Exception {
        JSONArray groups = Store.list(0, "/groups");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            if (!isMember(g, uid)) continue;
            mine.put(new JSONObject().put("id", g.get("id")).put("name", g.optString("name"))
                    .put("description", g.optString("description")).put("member_count", g.getJSONArray("members").length())
                    .put("role", role(g, uid)));
        }
        return mine;
    }

    /** One group with its members (display name and role); 404 for a group the user is not in. */
    static Object groupDetail(long uid, String id) throws Exception {
        JSONObject g = Store.find(0, "/groups", id);
        if (g == null || !isMember(g, uid)) return Reply.error(404, "group_not_found");
        JSONArray members = new JSONArray();
        JSONArray ids = g.getJSONArray("members");
        for (int j = 0; j < ids.length(); j++) {
            long member = ids.getLong(j);
            String name = Store.doc(member, "/me").optString("nickname", "").trim();
            members.put(new JSONObject().put("user_id", member).put("display_name", name.isEmpty() ? "跑友" + member : name)
                    .put("role", role(g, member)));
        }
        return new JSONObject().put("id", g.get("id")).put("name", g.optString("name"))
                .put("description", g.optString("description")).put("my_role", role(g, uid)).put("members", members);
    }

    static JSONObject createGroup(long uid, JSONObject body) throws Exception {
        JSONArray members = new JSONArray().put(uid);
        return Store.add(0, "/groups", new JSONObject().put("name", body.optString("name", "跑团"))
                .put("description", body.optString("description", "")).put("city", body.optString("city", ""))
                .put("owner_id", uid).put("members", members).put("member_count", 1).put("code", code()));
    }

    /** Joins by an invite token (or a group's code); already_member tells a repeated join. */
    static Object joinGroup(long uid, String token) throws Exception {
        String groupId = null;
        JSONArray invites = Store.list(0, "/groups/invites");
        for (int i = 0; i < invites.length(); i++) {
            JSONObject inv = invites.getJSONObject(i);
            if (token.equals(inv.optString("token")) && Instant.parse(inv.getString("expires_at")).isAfter(Instant.now())) {
                groupId = inv.getString("group_id");
            }
        }
        JSONArray groups = Store.list(0, "/groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            if (!g.get("id").toString().equals(groupId) && !token.equalsIgnoreCase(g.optString("code"))) continue;
            boolean already = isMember(g, uid);
            JSONArray members = g.getJSONArray("members");
            if (!already) members.put(uid);
            JSONObject updated = Store.update(0, "/groups", g.get("id").toString(),
                    new JSONObject().put("members", members).put("member_count", members.length()), true);
            return new JSONObject(updated.toString()).put("already_member", already);
        }
        return Reply.error(404, "invite_not_found");
    }

    /** A new invite token for a group the user coaches, valid expires_in_days days. */
    static Object groupInvite(long uid, String id, JSONObject body) throws Exception {
        JSONObject g = Routes.found(Store.find(0, "/groups", id));
        if (g.optLong("owner_id") != uid) return Reply.error(403, "coach_only");
        int days = Math.max(1, Math.min(30, body.optInt("expires_in_days", 7)));
        String token = code() + code();
        Store.add(0, "/groups/invites", new JSONObject().put("token", token).put("group_id", g.get("id").toString())
                .put("expires_at", Instant.now().plusSeconds(days * 86400L).toString()));
        return new JSONObject().put("code", g.getString("code")).put("token", token)
                .put("expires_in_days", days).put("note", body.optString("note", ""));
    }

    // ---- intercom ----

    /** The room as the app reads it: contract version 1, four places, 15 s talk turns, members by name. */
    static JSONObject roomView(JSONObject room) throws Exception {
        JSONArray members = new JSONArray();
        JSONArray ids = room.getJSONArray("members");
        for (int j = 0; j < ids.length(); j++) {
            long member = ids.getLong(j);
            String name = Store.doc(member, "/me").optString("nickname", "").trim();
            members.put(new JSONObject().put("user_id", member).put("display_name", name.isEmpty() ? "跑友" + member : name)
                    .put("online", false));
        }
        return new JSONObject().put("version", 1).put("capacity", 4).put("max_talk_seconds", 15)
                .put("room_id", room.getString("room_id")).put("code", room.getString("code"))
                .put("members", members).put("floor", JSONObject.NULL);
    }

    static String roomCode() {
        SecureRandom random = new SecureRandom();
        return String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
    }

    static JSONObject createRoom(long uid) throws Exception {
        String id = UUID.randomUUID().toString();
        return roomView(Store.add(0, "/intercom/rooms", new JSONObject().put("id", id).put("room_id", id)
                .put("code", roomCode()).put("owner_id", uid).put("members", new JSONArray().put(uid))));
    }

    /** Joins by the six-digit code; 409 when four are in already, 404 for an unknown code. */
    static Object joinRoom(long uid, String code) throws Exception {
        JSONArray rooms = Store.list(0, "/intercom/rooms");
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.getJSONObject(i);
            if (!code.equals(room.optString("code"))) continue;
            JSONArray members = room.getJSONArray("members");
            boolean in = false;
            for (int j = 0; j < members.length(); j++) in |= members.getLong(j) == uid;
            if (!in && members.length() >= 4) return Reply.error(409, "room_full");
            if (!in) members.put(uid);
            return roomView(Store.update(0, "/intercom/rooms", room.getString("id"), new JSONObject().put("members", members), true));
        }
        return Reply.error(404, "room_not_found");
    }

    /** A room the user is in; 404 once the user left or the room is gone. */
    static Object roomOf(long uid, String id) throws Exception {
        JSONObject room = Store.find(0, "/intercom/rooms", id);
        if (room == null) return Reply.error(404, "room_not_found");
        JSONArray members = room.getJSONArray("members");
        for (int j = 0; j < members.length(); j++) if (members.getLong(j) == uid) return roomView(room);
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

    static String param(java.util.Map<String, String> query, String key, String fallback) {
        String v = query.get(key);
        return v == null || v.isEmpty() ? fallback : v;
    }

    /** The time basis the app expects for each period key. */
    static String timeBasis(String period) {
        switch (period) {
            case "week": return "rolling_7_days";
            case "month": return "rolling_30_days";
            case "day": return "shanghai_calendar_day";
            default: return "all_time";
        }
    }

    /** Whether a run that started at startedAt falls in period (days counted in Asia/Shanghai). */
    static boolean inPeriod(String startedAt, String period) {
        Instant start;
        try {
            start = Instant.parse(startedAt);
        } catch (Exception e) {
            return false;
        }
        Instant now = Instant.now();
        switch (period) {
            case "week": return !start.isBefore(now.minusSeconds(7L * 86400));
            case "month": return !start.isBefore(now.minusSeconds(30L * 86400));
            case "day": {
                ZoneId zone = ZoneId.of("Asia/Shanghai");
                return start.atZone(zone).toLocalDate().equals(LocalDate.now(zone));
            }
            default: return true;
        }
    }

    /** A run's sport key as the leaderboard names it ("run" → "running", "ride"/"bike" → "cycling"). */
    static String sportKey(JSONObject run) {
        String sport = run.optString("sport_type", "running");
        switch (sport) {
            case "run": return "running";
            case "ride": case "bike": case "bike_ride": return "cycling";
            case "hike": return "hiking";
            case "trail": case "trail_run": return "trail_running";
            default: return sport;
        }
    }

    /** The user's public-ranking settings: {"privacy_opted_in": bool, "region": null | {province_code, city_code}}. */
    static JSONObject ownRegion(long uid) throws Exception {
        JSONObject doc = Store.doc(uid, "/leaderboard/me/region");
        return new JSONObject().put("privacy_opted_in", doc.optBoolean("participate", false))
                .put("region", doc.has("province_code") && !doc.isNull("province_code")
                        ? new JSONObject().put("province_code", doc.getString("province_code"))
                        .put("city_code", doc.isNull("city_code") || !doc.has("city_code") ? JSONObject.NULL : doc.get("city_code"))
                        : JSONObject.NULL);
    }

    /** Saves {province_code, city_code, participate}; null codes with participate false leave the boards. */
    static Object saveRegion(long uid, JSONObject body) throws Exception {
        boolean participate = body.optBoolean("participate", false);
        Object province = body.opt("province_code");
        if (participate && !(province instanceof String)) return Reply.error(422, "province_code");
        Store.putDoc(uid, "/leaderboard/me/region", new JSONObject().put("participate", participate)
                .put("province_code", participate ? province : JSONObject.NULL)
                .put("city_code", participate && body.opt("city_code") instanceof String ? body.get("city_code") : JSONObject.NULL));
        JSONArray members = Store.list(0, "/leaderboard/participants");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < members.length(); i++) if (members.getLong(i) != uid) kept.put(members.getLong(i));
        if (participate) kept.put(uid);
        Store.putList(0, "/leaderboard/participants", kept);
        return ownRegion(uid);
    }

    static double distanceKm(long uid, String sport, String period) throws Exception {
        JSONArray runs = Store.list(uid, "/runs");
        double km = 0;
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            if (sport.equals(sportKey(run)) && inPeriod(run.optString("started_at"), period)) {
                km += run.optDouble("distance_m", 0) / 1000.0;
            }
        }
        return Math.round(km * 100) / 100.0;
    }

    /**
     * The public distance board of period for sport, over the users who opted in, restricted to
     * the asked province/city when region_scope is not "national".
     */
    static JSONObject leaderboard(long uid, java.util.Map<String, String> query) throws Exception {
        String period = param(query, "period", "week");
        String sport = param(query, "sport", "running");
        String scope = param(query, "region_scope", "national");
        String province = query.get("province_code");
        String city = query.get("city_code");
        boolean national = "national".equals(scope);
        java.util.List<JSONObject> rows = new java.util.ArrayList<>();
        JSONArray members = Store.list(0, "/leaderboard/participants");
        for (int i = 0; i < members.length(); i++) {
            long member = members.getLong(i);
            JSONObject region = ownRegion(member).optJSONObject("region");
            if (!national && (region == null || !region.optString("province_code").equals(province)
                    || ("city".equals(scope) && !region.optString("city_code").equals(city)))) continue;
            double km = distanceKm(member, sport, period);
            if (km <= 0 && member != uid) continue;
            String nickname = Store.doc(member, "/me").optString("nickname", "").trim();
            rows.add(new JSONObject().put("user_id", member).put("nickname", nickname.isEmpty() ? "跑友" + member : nickname)
                    .put("value", km).put("unit", "km").put("is_me", member == uid));
        }
        rows.sort((x, y) -> Double.compare(y.optDouble("value"), x.optDouble("value")));
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.size(); i++) out.put(rows.get(i).put("rank", i + 1));
        Object region = national ? JSONObject.NULL : new JSONObject().put("province_code", province == null ? "" : province)
                .put("city_code", city == null ? JSONObject.NULL : city);
        return new JSONObject().put("sport", sport).put("period", period).put("metric", "km")
                .put("time_basis", timeBasis(period)).put("timezone", "Asia/Shanghai")
                .put("region_scope", scope).put("region", region).put("rows", out)
                .put("eligible", ownRegion(uid).getBoolean("privacy_opted_in"));
    }

    /** Whether one of the user's runs counts on the public boards, and why not. */
    static Object runRanking(long uid, String id) throws Exception {
        boolean optedIn = ownRegion(uid).getBoolean("privacy_opted_in");
        // A run deleted on the service (from any device) is answered as deleted.
        if (Store.find(uid, "/runs/deleted", id) != null) {
            return new JSONObject().put("run_id", Long.parseLong(id)).put("privacy_opted_in", optedIn).put("included", false)
                    .put("deleted", true).put("reason_code", "deleted").put("reason", "这条记录已在云端删除")
                    .put("appealable", false).put("appeal", JSONObject.NULL);
        }
        JSONObject run = Routes.found(Store.find(uid, "/runs", id));
        boolean hasDistance = run.has("distance_m") && !run.isNull("distance_m");
        boolean included = optedIn && hasDistance;
        return new JSONObject().put("run_id", run.getLong("id")).put("privacy_opted_in", optedIn).put("included", included)
                .put("reason_code", included ? JSONObject.NULL : optedIn ? "no_distance" : "privacy_not_opted_in")
                .put("reason", included ? JSONObject.NULL : optedIn ? "这条记录没有距离，不计入榜单" : "未开启公开参榜，记录不计入榜单")
                .put("appealable", false).put("appeal", JSONObject.NULL)
                .put("distance_m", hasDistance ? run.get("distance_m") : JSONObject.NULL)
                .put("record_name", run.optString("title", "")).put("started_at", run.optString("started_at"));
    }

    /** The user's runs of the period that the board leaves out, with the reason (one page, no cursor). */
    static JSONObject exclusions(long uid, java.util.Map<String, String> query) throws Exception {
        String period = param(query, "period", "week");
        String sport = param(query, "sport", "running");
        boolean optedIn = ownRegion(uid).getBoolean("privacy_opted_in");
        JSONArray items = new JSONArray();
        JSONArray runs = Store.list(uid, "/runs");
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            if (!sport.equals(sportKey(run)) || !inPeriod(run.optString("started_at"), period)) continue;
            String code = !optedIn ? "privacy_not_opted_in" : run.isNull("distance_m") || !run.has("distance_m") ? "no_distance" : null;
            if (code == null) continue;
            items.put(new JSONObject().put("run_id", run.getLong("id")).put("included", false)
                    .put("reason_code", code)
                    .put("reason", optedIn ? "这条记录没有距离，不计入榜单" : "未开启公开参榜，记录不计入榜单")
                    .put("appealable", false).put("appeal", JSONObject.NULL)
                    .put("distance_m", run.opt("distance_m") == null ? JSONObject.NULL : run.get("distance_m"))
                    .put("record_name", run.optString("title", ""))
                    .put("started_at", run.optString("started_at")));
        }
        return new JSONObject().put("sport", sport).put("period", period).put("privacy_opted_in", optedIn)
                .put("items", items).put("next_cursor", JSONObject.NULL);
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
        // The care message also stays in the account's in-app messages.
        Store.add(uid, ListEndpoints.MESSAGES, new JSONObject().put("category", "training").put("title", "教练关怀")
                .put("body", episode.optString("summary")).put("action", "coach:" + episode.optString("sport")));
        return new String[] {id, nonce};
    }
}
