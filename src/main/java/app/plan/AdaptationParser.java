/*
 * Checks a server reply to a readiness adaptation against the AdaptationRequest that produced it,
 * and returns a SessionCallback with the adapted session and chosen action only when every check
 * passes. Each failed check throws PlanException, so a rejected, late or mismatched reply never
 * reaches the caller as a session.
 */
package app.plan;

import java.util.Set;
import java.util.regex.Pattern;

import app.task.SessionCallback;

import org.json.JSONObject;

public abstract class AdaptationParser {
    public static final Set<String> allowedAdaptations = Set.of(
            "shorten", "substitute_recovery", "rest");
    /**
     * Action ids must be 8 to 80 characters, drawn from letters, digits, dot, underscore, colon
     * and hyphen.
     */
    public static final Pattern actionIdPattern = Pattern.compile("^[A-Za-z0-9._:-]{8,80}$");

    public static SessionCallback parseAdaptationResponse(
            JSONObject response,
            AdaptationRequest request
    ) throws PlanException {
        // The instanceof test rejects a missing key or a non-boolean value such as the string
        // "true" before optBoolean is read.
        if (!(response.opt("accepted") instanceof Boolean)
                || !response.optBoolean("accepted", false)) {
            throw new PlanException("readiness adaptation was not accepted");
        }
        if (response.has("duplicate")
                && !(response.opt("duplicate") instanceof Boolean)) {
            throw new PlanException("duplicate must be boolean");
        }
        // Missing keys default to an empty string or 0 here, and those defaults then fail the echo
        // checks below.
        String responseSessionId = response.optString("plan_session_id", "").trim();
        long previousRevision = response.optLong("previous_revision", 0);
        long revision = response.optLong("revision", 0);
        String selectedAdaptation = response.optString("adaptation_action", "").trim();
        JSONObject sessionJson = response.optJSONObject("session");
        // The reply must echo the request. For a request with previousRevision 4, a reply with
        // previous_revision 4 and revision 5 passes, while revision 4 or 0 is rejected.
        if (!request.sessionId.equals(responseSessionId)
                || previousRevision != request.previousRevision
                || revision <= 0
                || revision == previousRevision
                || !request.adaptationType.equals(selectedAdaptation)
                || sessionJson == null) {
            throw new PlanException("late or mismatched readiness adaptation response");
        }
        PlanSession session = PlanJson.parseSession(sessionJson);
        if (!responseSessionId.equals(session.planId)
                || revision != session.revision
                || !"planned".equals(session.status)) {
            throw new PlanException("adapted session identity does not match the response");
        }
        // A rest adaptation must yield a session of kind rest with no stages, and any other action
        // must yield at least one stage.
        if ("rest".equals(selectedAdaptation)) {
            if (!"rest".equals(session.kind) || session.hasStages()) {
                throw new PlanException("rest adaptation must be non-executable");
            }
        } else if (!session.hasStages()) {
            throw new PlanException("adapted session has no executable stages");
        }
        response.optBoolean("duplicate", false);
        return new SessionCallback(session, 23, selectedAdaptation);
    }
}
