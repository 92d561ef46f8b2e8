/*
 * Handles a rejected plan response for the coach plan screen. It drops stale runs by comparing
 * runId with the screen's requestSeq and shows a retry banner. It then either resets state,
 * reports a cached-plan problem, or clears the accepted plan, reminder and pending data before
 * redrawing today's card and disabling the actions.
 */
package app.ui4;

import runner.RunContext;

public final class ApplySessionTask implements Runnable {
    public final RunContext session;
    public final long runId;
    public final boolean force;
    public final boolean retry;

    public ApplySessionTask(RunContext run, long runId, boolean force, boolean retry) {
        this.session = run;
        this.runId = runId;
        this.force = force;
        this.retry = retry;
    }

    @Override
    public final void run() {
        app.ui4.CoachPlanFragment coach = (app.ui4.CoachPlanFragment) session.owner;
        // Only the run whose runId equals the current requestSeq may touch the screen; older
        // responses return silently.
        if (runId != coach.requestSeq) {
            return;
        }
        coach.setBannerMessage("课表与所选运动或日期不一致，或响应未通过校验，请重试", true);
        // Without force the screen is just reset, and only forced failures go on to clear stored
        // plan data.
        if (!force) {
            coach.resetState();
            return;
        }
        if (retry) {
            coach.setStatus("缓存计划格式异常，等待服务器刷新");
            return;
        }
        if (runId != coach.requestSeq || !coach.isReady()) {
            return;
        }
        coach.planReady = false;
        coach.pendingDecision = null;
        coach.serverPainNote = null;
        coach.planAdjustment = null;
        app.coach.CoachErrorHandler agent = coach.planEngine;
        if (agent != null) {
            ((app.plan.AgentStore) agent.agentStore).clearAcceptedPlan(coach.accountId);
        }
        coach.syncReminder(coach.accountId, null);
        if (coach.rootView != null && coach.currentSession != null) {
            coach.renderTodayCard(coach.rootView);
        }
        coach.updateActionButtons(false);
        coach.setStatus("服务器计划格式异常，已停止启动并等待刷新");
    }
}
