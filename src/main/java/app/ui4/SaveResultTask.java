/*
 * Applies the result of a saved plan action to the coach plan screen. A stale action triggers a
 * reload; otherwise the saved session, possibly rebuilt from the step, becomes current and the
 * reminder is synced. In mode 1, the engine saves a local copy and a fingerprint with a
 * five-minute expiry only when the hold status code is 1. It then sets a status message, redraws
 * today's card, and either launches the session or reloads the plan.
 */
package app.ui4;

import java.util.Set;

import runEndTime.Leaderboard;

public final class SaveResultTask implements Runnable {
    public final app.ui4.ScreenState screen;
    public final app.plan.PlanSlot slot;
    public final app.plan.PlanSession session;
    public final app.plan.JourneyStep step;
    public final int mode;
    public final boolean sync;

    public SaveResultTask(
            app.ui4.ScreenState screen,
            app.plan.PlanSlot slot,
            app.plan.PlanSession session,
            app.plan.JourneyStep step,
            int mode,
            boolean sync) {
        this.screen = screen;
        this.slot = slot;
        this.session = session;
        this.step = step;
        this.mode = mode;
        this.sync = sync;
    }

    @Override
    public final void run() {
        app.ui4.CoachPlanFragment fragment = screen.fragment;
        // A slot that is no longer the fragment's current action leaves submitting untouched and
        // forces a reload instead.
        if (!fragment.isActionCurrent(slot)) {
            fragment.retryLoad();
            return;
        }
        fragment.submitting = false;
        app.plan.PlanSession saved = session;
        // When the step names this plan, the session is rebuilt with the step's id, its entries as
        // the date and its steps as a string, keeping every other field.
        if (saved.planId.equals(step.name)) {
            saved = new app.plan.PlanSession(
                    saved.version,
                    saved.sessionKey,
                    saved.planId,
                    step.id,
                    (java.time.LocalDate) step.entries,
                    (String) step.steps,
                    saved.kind,
                    saved.summary,
                    saved.description,
                    saved.notes,
                    saved.settings,
                    saved.rationale,
                    saved.source,
                    saved.stages);
        }
        fragment.currentSession = saved;
        fragment.planReady = true;
        fragment.syncReminder(slot.ownerId, saved);
        app.plan.PlanFingerprint fp = null;
        boolean accepted = false;
        if (mode == 1) {
            app.coach.CoachErrorHandler engine = fragment.planEngine;
            Leaderboard r;
            if (engine == null) {
                r = null;
            } else {
                long now = System.currentTimeMillis();
                java.time.LocalDate today = java.time.LocalDate.now();
                app.plan.SafetyHoldStore holdStore = (app.plan.SafetyHoldStore) engine.holdStore;
                long ownerId = slot.ownerId;
                // Any hold status code other than 1 clears the accepted plan and yields a result
                // with no fingerprint and a false flag.
                if (holdStore.statusFor(ownerId).code != 1) {
                    ((app.plan.AgentStore) engine.agentStore).clearAcceptedPlan(ownerId);
                    r = new Leaderboard((Object) null, false);
                } else {
                    ((Set) engine.pendingIds).remove(ownerId);
                    boolean copySaved = engine.saveLocalCopy(ownerId, now, saved, today);
                    // stays -1 when the five-minute expiry would overflow
                    long expiresAt = -1L;
                    try {
                        // For example, now = 1,000,000 gives expiresAt = 1,300,000, five minutes
                        // in milliseconds later.
                        expiresAt = Math.addExact(now, 300000L);
                    } catch (ArithmeticException ignored) {
                    }
                    app.plan.PlanFingerprint fingerprint = app.plan.PlanFingerprint.create(2, ownerId, saved, now, expiresAt, today);
                    r = new Leaderboard(fingerprint, copySaved);
                }
            }
            fp = r != null ? (app.plan.PlanFingerprint) r.value : null;
            // accepted is true only when the engine exists, the hold allowed saving and the local
            // copy was saved.
            accepted = r != null && r.flag;
        } else {
            fragment.pendingDecision = null;
            if (fragment.planEngine != null) {
                ((app.plan.AgentStore) fragment.planEngine.agentStore).clearAcceptedPlan(slot.ownerId);
            }
        }
        fragment.pendingDecision = fp;
        String message = step.enabled ? "操作已确认（重复请求未再次执行）" : "操作已保存";
        // The missing-copy note is added only in mode 1, for display state 1, when the copy was
        // not accepted.
        if (mode == 1 && app.plan.TrainingPlanUtils.sessionDisplayState(saved) == 1 && !accepted) {
            message += "；本地处方副本未保存";
        }
        fragment.setStatus(message);
        fragment.renderTodayCard(fragment.rootView);
        if (sync) {
            app.ui4.CoachPlanFragment.launchSession(fragment, saved);
        } else {
            fragment.loadPlan();
        }
    }
}
