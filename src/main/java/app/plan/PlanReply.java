/*
 * Wraps one plan reply object with the caller's engine, generation time, refresh date, exercise
 * arrays, quality object and optional ActivitySummary. Several of these are exposed again under a
 * second set of names. Values missing from the reply fall back to fixed defaults rather than
 * failing.
 */
package app.plan;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlanReply {
    public final ActivitySummary core;
    public final JSONObject raw; public final String engine; public final long generatedAtMs;
    public final LocalDate refreshAt; public final JSONArray exercises, estimatedExercises;
    public final JSONObject trainingQuality;
    public final JSONObject intention; public final JSONArray conversation;
    public final double weeklyKm; public final int totalDurationSec;
    public final String distanceStatus; public final JSONObject trainingMethods;
    public final boolean estimated;
    public final String reply; public final JSONArray changes; public final boolean adopted;
    public final JSONObject adoptedPlan;
    // The same values under the names the draft readers use.
    public final String planId; public final long version; public final LocalDate date;
    public final JSONArray week; public final JSONObject basis, meta; public final ActivitySummary summary;

    public PlanReply(JSONObject r, String engine, long generatedAtMs, LocalDate refreshAt,
              JSONArray legacyExercises, JSONArray estimatedExercises, JSONObject quality, ActivitySummary core) {
        this.core = core;
        // planId, version, date, week, basis, summary and meta hold the same values as engine,
        // generatedAtMs, refreshAt, exercises, trainingQuality, core and intention.
        planId = engine; version = generatedAtMs; date = refreshAt;
        week = legacyExercises; basis = quality; summary = core;
        raw = r; this.engine = engine; this.generatedAtMs = generatedAtMs; this.refreshAt = refreshAt;
        exercises = legacyExercises; this.estimatedExercises = estimatedExercises; this.trainingQuality=quality;
        intention = r.optJSONObject("intention");
        meta = intention;
        conversation = r.optJSONArray("conversation");
        // -1 marks an absent weekly_km.
        weeklyKm = r.optDouble("weekly_km", -1);
        // With no core, minutes come from total_minutes, or -1 if absent. With a core, they come
        // from core.maxHeartRate, or -1 when that is null.
        int totalMinutes = core == null
                ? r.optInt("total_minutes", -1)
                : core.maxHeartRate == null ? -1 : core.maxHeartRate;
        // With no core, total_duration_sec wins and otherwise minutes times 60 is used:
        // total_minutes 45 gives 2700, and neither key gives -60. With a core, core.avgPace is
        // used, or -1 when null.
        totalDurationSec = core == null
                ? r.optInt("total_duration_sec", totalMinutes * 60)
                : core.avgPace == null ? -1 : core.avgPace;
        distanceStatus = r.optString("distance_status", "planned_distance");
        trainingMethods = r.optJSONObject("training_methods");
        // A missing estimated flag counts as true, and a missing adopted flag below counts as
        // false.
        estimated = r.optBoolean("estimated", true);
        r.optString("engine", "");
        reply = r.optString("reply", "");
        changes = r.optJSONArray("changes");
        adopted = r.optBoolean("adopted", false);
        adoptedPlan = r.optJSONObject("adopted_plan");
    }
}
