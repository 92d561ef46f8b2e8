/*
 * Turns a coach JSON response into an immutable advisory tied to one plan session and revision, or
 * returns null when the response does not validate. parse accepts either an "adaptation" object
 * scoped to readiness advice or a "decision" object whose reason messages are joined. Both forms
 * then go through the same session id, revision, action and check-in checks. appliesTo and
 * matches2 let callers drop advice whose session or revision no longer matches, and the revision
 * flags report whether the plan must change.
 */
package app.plan;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoachAdvisory {
    /**
     * The only actions parse accepts; any other action string makes parse return null.
     */
    public static final Set ACTIONS = Collections.unmodifiableSet(new HashSet(Arrays.asList(
            "proceed", "shorten", "substitute_recovery", "rest", "reschedule")));
    /**
     * Session ids are "ps_" followed by exactly 24 lowercase hex digits; uppercase hex or extra
     * characters fail the match.
     */
    public static final Pattern SESSION_ID_PATTERN = Pattern.compile("^ps_[0-9a-f]{24}$");

    public final String planSessionId;
    public final long planRevision;
    public final String action;
    public final String reason;
    public final boolean requiresPlanRevision;
    public final long checkinId;
    /** The reason and check-in under the names the plan screens read them by. */
    public final String note;
    public final long recordedAt;

    public CoachAdvisory(long planRevision, long checkinId, String planSessionId, String action, String reason, boolean requiresPlanRevision) {
        this.planSessionId = planSessionId;
        this.planRevision = planRevision;
        this.action = action;
        this.reason = reason;
        this.requiresPlanRevision = requiresPlanRevision;
        this.checkinId = checkinId;
        this.note = reason;
        // recordedAt takes the check-in id rather than a clock reading, and note holds the same
        // text as reason.
        this.recordedAt = checkinId;
    }

    /** True when the advice is for this session at its current revision. */
    public boolean appliesTo(PlanSession session) {
        return session != null && planSessionId.equals(session.planId) && planRevision == session.revision;
    }

    public boolean needsAdaptation() {
        return requiresPlanRevision;
    }

    public boolean requiresPrescriptionChange() {
        return requiresPlanRevision;
    }

    public static CoachAdvisory parse(JSONObject data) {
        JSONObject decision;
        long checkinId;
        StringBuilder text;
        String reason;
        decision = data.optJSONObject("adaptation");
        // These values serve the "adaptation" form; the "decision" form below takes the check-in
        // id from the top-level "id" and rebuilds the reason.
        checkinId = data.optLong("readiness_checkin_id", 0L);
        reason = data.optString("reason", "").trim();
        if (decision == null) {
            // Falls back to the "decision" form, joining its reason messages line by line.
            decision = data.optJSONObject("decision");
            if (decision != null) {
                checkinId = data.optLong("id", 0L);
                JSONArray reasons = decision.optJSONArray("reasons");
                if (reasons == null) {
                    reason = "";
                } else {
                    text = new StringBuilder();
                    for (int i = 0; i < reasons.length(); ++i) {
                        JSONObject statusDetail = reasons.optJSONObject(i);
                        if (statusDetail != null) {
                            String detail = statusDetail.optString("message", "").trim();
                            if (!detail.isEmpty()) {
                                if (text.length() > 0) {
                                    text.append('\n');
                                }
                                text.append(detail);
                            }
                        }
                    }
                    reason = text.toString();
                }
            }
        } else if (!"readiness_advisory".equals(decision.optString("scope", "").trim())) {
            return null;
        }
        if (decision == null) {
            return null;
        } else {
            String planSessionId = decision.optString("plan_session_id", "").trim();
            long planRevision = decision.optLong("plan_revision", 0L);
            String action = decision.optString("action", "").trim();
            // A missing revision or check-in id defaults to zero and fails the positive checks, so
            // both are effectively required.
            if (SESSION_ID_PATTERN.matcher(planSessionId).matches()
                    && planRevision > 0L
                    && ACTIONS.contains(action)
                    && checkinId > 0L) {
                // When the flag is absent it defaults to true for every action except "proceed";
                // for example, action "rest" with no flag gives true and "proceed" gives false.
                boolean requiresPlanRevision = decision.optBoolean(
                        "requires_plan_revision",
                        "shorten".equals(action)
                                || "substitute_recovery".equals(action)
                                || "rest".equals(action)
                                || "reschedule".equals(action)
                );
                return new CoachAdvisory(planRevision, checkinId, planSessionId, action, reason, requiresPlanRevision);
            }
            return null;
        }
    }

    /**
     * Unlike the stored flag alone, this returns true for "rest", "substitute_recovery" and
     * "reschedule" even when the flag is false, while "shorten" with a false flag stays false.
     */
    public final boolean needsPlanRevision() {
        return this.requiresPlanRevision || "rest".equals(this.action) || "substitute_recovery".equals(this.action) || "reschedule".equals(this.action);
    }

    public final boolean matches2(PlanSession session) {
        return session != null && this.planSessionId.equals(session.planId) && this.planRevision == session.revision;
    }
}
