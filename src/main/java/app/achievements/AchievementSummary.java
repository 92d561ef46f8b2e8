/*
 * Parses and cross-checks a whole achievement response. It first checks the version and source,
 * then reads the stats, and then reads the badge array, which must list exactly the twelve known
 * ids in fixed order. The unlocked count must match the number of unlocked badges. The next badge
 * id must be one of the known ids or absent. Each newly earned id must be known, appear only once
 * and point to an unlocked badge. Any failed check throws JSONException, so no partly valid
 * summary is ever built.
 */
package app.achievements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AchievementSummary {
    /**
     * The index of an id in this list is also the required position of its badge in the response
     * array.
     */
    public static final List<String> ACHIEVEMENT_IDS = Collections.unmodifiableList(Arrays.asList("first", "run5k", "run10k", "half", "ride20", "streak7", "total100", "climb1000", "pb5k", "total500", "full", "earlybird"));
    public final List<AchievementBadge> badges;
    public final String nextBadgeId;
    public final List<String> newlyEarnedIds;
    public final int streakDays;
    public final double totalKm;
    public final int unlockedCount;

    public AchievementSummary(JSONObject json) throws JSONException {
        // Only version 1 responses whose source is the string "server" are accepted.
        if (json.getInt("version") != 1 || !"server".equals(json.getString("source"))) {
            throw new JSONException("unsupported achievement source");
        }
        JSONObject stats = json.getJSONObject("stats");
        int activityCount = stats.getInt("count");
        this.totalKm = readBoundedDouble(stats, "total_km", 0.0d, Double.MAX_VALUE);
        this.streakDays = stats.getInt("streak_days");
        // Negative counts are rejected; the activity count is checked but not stored.
        if (activityCount < 0 || this.streakDays < 0) {
            throw new JSONException("invalid achievement totals");
        }
        int total = json.getInt("total");
        List<String> ids = ACHIEVEMENT_IDS;
        if (total != ids.size()) {
            throw new JSONException("invalid achievement totals");
        }
        JSONArray badgeArray = json.getJSONArray("badges");
        // Both the declared total and the actual array length must equal the twelve ids.
        if (badgeArray.length() != ids.size()) {
            throw new JSONException("incomplete achievement list");
        }
        ArrayList badgeList = new ArrayList();
        int unlockedBadges = 0;
        // Badges must arrive in the fixed id order
        for (int index = 0; index < badgeArray.length(); index++) {
            // Badge parsing throws on any invalid entry, which aborts the whole summary.
            AchievementBadge achievementBadge = new AchievementBadge(badgeArray.getJSONObject(index));
            if (!ids.get(index).equals(achievementBadge.id)) {
                throw new JSONException("badge order/id mismatch");
            }
            if (achievementBadge.unlocked) {
                unlockedBadges++;
            }
            badgeList.add(achievementBadge);
        }
        // The declared count must equal the tally, so a response claiming 3 unlocked while only 2
        // badges are unlocked is rejected.
        this.unlockedCount = json.getInt("unlocked_count");
        if (this.unlockedCount != unlockedBadges) {
            throw new JSONException("unlocked count mismatch");
        }
        this.badges = Collections.unmodifiableList(badgeList);
        this.nextBadgeId = json.isNull("next_badge_id") ? null : json.optString("next_badge_id", null);
        String nextId = this.nextBadgeId;
        if (nextId != null && !ids.contains(nextId)) {
            throw new JSONException("unknown next badge");
        }
        JSONArray newlyEarnedArray = json.getJSONArray("newly_earned_ids");
        HashSet seen = new HashSet();
        ArrayList newlyEarned = new ArrayList();
        for (int index = 0; index < newlyEarnedArray.length(); index++) {
            String badgeId = newlyEarnedArray.getString(index);
            // Because badge order was verified above, indexOf on the id list also finds the
            // badge's position in badgeList. The HashSet add fails on a repeat, so
            // ["first","first"] is rejected.
            if (!ids.contains(badgeId) || !seen.add(badgeId) || !((AchievementBadge) badgeList.get(ids.indexOf(badgeId))).unlocked) {
                throw new JSONException("invalid newly earned badge");
            }
            newlyEarned.add(badgeId);
        }
        this.newlyEarnedIds = Collections.unmodifiableList(newlyEarned);
    }

    /**
     * Returns the trimmed string and rejects blanks such as "  ". It also rejects the text "null",
     * so a value that reads as the word null counts as missing.
     */
    public static String readRequiredString(String key, JSONObject json) throws JSONException {
        String trimmed = json.getString(key).trim();
        if (trimmed.isEmpty() || "null".equals(trimmed)) {
            throw new JSONException("missing ".concat(key));
        }
        return trimmed;
    }

    /**
     * NaN and infinities fail the isFinite check before the range test; the bounds are inclusive,
     * so 0.0 with min 0.0 passes.
     */
    public static double readBoundedDouble(JSONObject json, String key, double min, double max) throws JSONException {
        double value = json.getDouble(key);
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new JSONException("invalid ".concat(key));
        }
        return value;
    }
}
