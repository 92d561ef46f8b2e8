/*
 * Represents one user action on a plan session. It is validated against the session when created
 * and is then turned into either a pipe-joined key or a JSON request body. create is the checked
 * entry point, and toKey and toJson both name the action through Utils.actionName.
 */
package app.plan;

import java.time.LocalDate;

import org.json.JSONException;
import org.json.JSONObject;

import app.relay.Utils;

public final class PlanAction {
    public final String planId;
    public final String planKey;
    public final long revision;
    public final LocalDate planDate;
    public final int action;
    public final LocalDate scheduledDate;
    public final String clientActionId;

    public PlanAction(String planId, String planKey, long revision, LocalDate planDate,
                       int action, LocalDate scheduledDate, String clientActionId) {
        this.planId = planId;
        this.planKey = planKey;
        this.revision = revision;
        this.planDate = planDate;
        this.action = action;
        this.scheduledDate = scheduledDate;
        this.clientActionId = clientActionId;
    }

    /**
     * Enforces the action rules. A null session or an action of 0 is rejected, and action 3 must
     * carry a scheduled date while every other action must not. clientActionId must fully match
     * PlanJson's opaque-id pattern. For example, action 3 with a null date throws, and action 2
     * with a date also throws.
     */
    public static PlanAction create(PlanSession session, int action, LocalDate scheduledDate,
                                    String clientActionId) throws PlanException {
        if (session == null || action == 0) {
            throw new PlanException("plan action requires a session and action");
        }
        if (action == 3 && scheduledDate == null) {
            throw new PlanException("reschedule requires scheduled_date");
        }
        if (action != 3 && scheduledDate != null) {
            throw new PlanException("scheduled_date is only valid for reschedule");
        }
        if (clientActionId == null || !PlanJson.opaqueIdPattern.matcher(clientActionId).matches()) {
            throw new PlanException("invalid client_action_id");
        }
        // Identity, revision and plan date are copied from the session. The stored revision is
        // what toJson later sends as expected_revision.
        return new PlanAction(session.sessionKey, session.planId, session.revision,
                session.planDate, action, scheduledDate, clientActionId);
    }

    /**
     * Joins the fields with pipes, and a null scheduled date leaves an empty last segment after
     * the final pipe. clientActionId is not part of the key, so two actions that differ only in
     * that id produce the same key.
     */
    public String toKey() {
        return planId + "|" + planKey + "|" + revision + "|" + planDate + "|"
                + Utils.actionName(action) + "|"
                + (scheduledDate == null ? "" : scheduledDate.toString());
    }

    /**
     * scheduled_date is always written, as JSONObject.NULL when absent, so the field appears as
     * null instead of being left out. planId, planKey and planDate are not sent.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("action", Utils.actionName(action))
                .put("expected_revision", revision)
                .put("client_action_id", clientActionId)
                .put("scheduled_date", scheduledDate == null
                        ? JSONObject.NULL : scheduledDate.toString());
    }
}
