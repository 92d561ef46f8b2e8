/*
 * Parses one badge entry of an achievement response and validates it strictly, throwing
 * JSONException on any missing or out-of-range field. It keeps the id, title, description,
 * progress, unlock flag and unlock time. Icon, value and goal are checked but not stored. The
 * string and number checks come from AchievementSummary's static readers.
 */
package app.achievements;

import org.json.JSONException;
import org.json.JSONObject;

public final class AchievementBadge {
    public final String description;
    public final String id;
    public final double progress;
    public final String title;
    public final boolean unlocked;
    public final String unlockedAt;

    public AchievementBadge(JSONObject json) throws JSONException {
        this.id = AchievementSummary.readRequiredString("id", json);
        this.title = AchievementSummary.readRequiredString("title", json);
        this.description = AchievementSummary.readRequiredString("description", json);
        // The icon, value and goal must be present and valid, but their values are discarded.
        AchievementSummary.readRequiredString("icon", json);
        AchievementSummary.readBoundedDouble(json, "value", 0.0d, Double.MAX_VALUE);
        // Double.MIN_VALUE is the smallest positive double, so a goal of 0 is rejected while any
        // positive goal passes.
        AchievementSummary.readBoundedDouble(json, "goal", Double.MIN_VALUE, Double.MAX_VALUE);
        // Progress is a fraction, so 0.5 passes and 1.2 throws.
        this.progress = AchievementSummary.readBoundedDouble(json, "progress", 0.0d, 1.0d);
        // The key must hold a non-null value, so a missing or JSON-null flag fails here instead of
        // defaulting.
        if (!json.has("unlocked") || json.isNull("unlocked")) {
            throw new JSONException("missing unlocked");
        }
        this.unlocked = json.getBoolean("unlocked");
        // Both a JSON null and a missing key give null; any other value is kept as its string
        // form.
        this.unlockedAt = json.isNull("unlocked_at") ? null : json.optString("unlocked_at", null);
    }
}
