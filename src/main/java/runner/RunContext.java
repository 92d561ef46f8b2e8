package runner;

import app.coach.PlanResponse;
import app.plan.PlanJson;
import app.plan.PlanSession;
import app.session.StatusListener;
import app.ui4.ApplySessionTask;
import app.ui4.CoachPlanFragment;
import app.ui4.CoachTask;
import app.ui4.PlanLoadTask;
import com.example.relay_apk.ui.ResultDispatchRunnable;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * One load of the coach plan week: the cached copy answers first, then the service. Each answer
 * is checked and drawn only while requestId is still the fragment's plan request.
 */
public final class RunContext implements StatusListener {
    public final CoachPlanFragment fragment;
    public final Object owner;
    public final long requestId;
    public final LocalDate today;
    public final String domain;
    public final LocalDate weekStart;
    public final boolean currentWeek;

    public RunContext(CoachPlanFragment fragment, long requestId, LocalDate today, String domain,
                      LocalDate weekStart, boolean currentWeek) {
        this.fragment = fragment;
        this.owner = fragment;
        this.requestId = requestId;
        this.today = today;
        this.domain = domain;
        this.weekStart = weekStart;
        this.currentWeek = currentWeek;
    }

    /** body is the plan response; cached says it is the stored copy and the service's answer is still to come. */
    @Override
    public void onStatus(String body, boolean cached) {
        PlanResponse response;
        try {
            response = PlanJson.parsePlanResponse(body);
        } catch (Exception invalid) {
            fragment.runOnUi(new ApplySessionTask(this, requestId, false, cached));
            return;
        }
        List<PlanSession> sessions = new ArrayList<>();
        for (PlanSession session : response.sessions) {
            // Only sessions of the loaded sport and week are drawn; any other one rejects the answer.
            if (!domain.equals(session.summary) || weekStart != null
                    && (session.planDate.isBefore(weekStart) || !session.planDate.isBefore(weekStart.plusWeeks(1)))) {
                fragment.runOnUi(new ApplySessionTask(this, requestId, false, cached));
                return;
            }
            sessions.add(session);
        }
        if (sessions.isEmpty()) {
            fragment.runOnUi(new CoachTask(this, requestId, cached, 1));
            return;
        }
        PlanSession todays = null;
        for (PlanSession session : sessions) {
            if (currentWeek && today.equals(session.planDate)) todays = session;
        }
        PlanSession current = todays != null ? todays : sessions.get(0);
        fragment.runOnUi(() -> {
            if (requestId != fragment.requestSeq) return;
            // Only the service's answer makes the plan ready for actions; its launch block is the pain note.
            fragment.renderWeek(sessions, current, !cached, false, requestId, null, response.painNote);
        });
        // The suggested weekly draft: a cached answer clears it until the service's answer comes.
        fragment.runOnUi(new ResultDispatchRunnable(this, requestId, cached, response));
        fragment.runOnUi(new CoachTask(this, requestId, cached, 0));
    }

    @Override
    public void onError(String reason) {
        fragment.runOnUi(new PlanLoadTask(this, requestId, 2));
    }
}
