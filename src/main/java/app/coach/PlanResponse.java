package app.coach;

import app.achievements.WeeklyDraftHolder;
import app.plan.PlanSession;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

/** A validated plan endpoint response: the plan's sessions, why launch is blocked, and a suggested weekly draft. */
public final class PlanResponse {
    public final List<PlanSession> sessions;
    public final String launchBlockedReason;
    public final WeeklyDraftHolder suggestedDraft;
    /** The server's reason under the name the plan screen shows it by. */
    public final String painNote;

    public PlanResponse(List<PlanSession> sessions, String launchBlockedReason, WeeklyDraftHolder suggestedDraft) {
        this.sessions = sessions;
        this.launchBlockedReason = launchBlockedReason;
        this.suggestedDraft = suggestedDraft;
        this.painNote = launchBlockedReason;
    }

    /** True while the server blocks starting a workout (for example after reported pain). */
    public boolean isPainBlocked() {
        return launchBlockedReason != null;
    }

    /** The session planned for date, if any. */
    public Optional<PlanSession> findSession(LocalDate date) {
        for (PlanSession session : sessions) {
            if (date.equals(session.planDate)) return Optional.of(session);
        }
        return Optional.empty();
    }
}
