package app.coach;

import app.achievements.WeeklyDraftHolder;
import app.plan.PlanSession;

import java.util.List;

/** A validated plan endpoint response: the plan's sessions, why launch is blocked, and a suggested weekly draft. */
public final class PlanResponse {
    public final List<PlanSession> sessions;
    public final String launchBlockedReason;
    public final WeeklyDraftHolder suggestedDraft;

    public PlanResponse(List<PlanSession> sessions, String launchBlockedReason, WeeklyDraftHolder suggestedDraft) {
        this.sessions = sessions;
        this.launchBlockedReason = launchBlockedReason;
        this.suggestedDraft = suggestedDraft;
    }
}
