/*
 * Validates and freezes the sport, phase and optional activity id that scope a Coach request. It
 * keeps them together with a JSON context copy whose sport_type and activity_session_id are forced
 * to agree with them. forPlan feeds the constructor with a context built by buildOutdoorContext,
 * and toContextJson hands back a fresh parse of the stored string.
 */
package app.plan;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.session.AgentSessionManager;
import training.TrainingPlan;

public final class CoachContext {
    public final String sport, scope, activityId, contextJson;

    public CoachContext(String sport, String scope, String activityId, JSONObject source) {
        // The sport must pass isActivityType and the scope must be before, during, after or chat.
        // Because && binds tighter than ||, the four scope tests form one group.
        if (!AgentSessionManager.isActivityType(sport)
                || !"before".equals(scope) && !"during".equals(scope)
                && !"after".equals(scope) && !"chat".equals(scope)) {
            throw new IllegalArgumentException("invalid_coach_scope");
        }
        // A null id is allowed; otherwise it must be activity_ plus a positive number without a
        // leading zero, so activity_12 passes while activity_012 and activity_0 fail.
        if (activityId != null && !activityId.matches("activity_[1-9][0-9]*")) {
            throw new IllegalArgumentException("invalid_coach_activity");
        }
        this.sport = sport;
        this.scope = scope;
        this.activityId = activityId;
        try {
            // The source is copied through its string form, so the puts below never change the
            // caller's object; a null source starts from an empty object.
            JSONObject json = source == null ? new JSONObject() : new JSONObject(source.toString());
            if (json.has("sport_type") && !sport.equals(json.optString("sport_type"))) {
                throw new IllegalArgumentException("coach_sport_mismatch");
            }
            // A context that names an activity while activityId is null also fails, since
            // Objects.equals(null, id) is false.
            if (json.has("activity_session_id")
                    && !Objects.equals(activityId, json.optString("activity_session_id"))) {
                throw new IllegalArgumentException("coach_activity_mismatch");
            }
            // The sport is written after the checks, so the stored context always carries it even
            // when the source had no sport_type.
            json.put("sport_type", sport);
            if (activityId != null) json.put("activity_session_id", activityId);
            contextJson = json.toString();
        } catch (JSONException ex) {
            throw new IllegalArgumentException("invalid_coach_context", ex);
        }
    }

    /** The before-workout context of sport with the user's own outdoor plan (or none). */
    public static CoachContext forPlan(String sport, TrainingPlan plan) {
        return new CoachContext(sport, "before", null, buildOutdoorContext(sport, plan));
    }

    public static JSONObject buildOutdoorContext(String sport, TrainingPlan plan) {
        try {
            // A plan for another sport is rejected with IllegalArgumentException, which passes the
            // JSONException catch untouched.
            if (plan != null && !sport.equals(plan.sportType)) {
                throw new IllegalArgumentException("coach_sport_mismatch");
            }
            return new JSONObject()
                    .put("sport_type", sport)
                    .put("fact_source", "user_selected_targets")
                    .put("outdoor_plan_json",
                            plan == null ? JSONObject.NULL : plan.toJson());
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public JSONObject toContextJson() {
        try {
            // Each call parses anew, so a caller may change the returned object without affecting
            // this context.
            return new JSONObject(contextJson);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
