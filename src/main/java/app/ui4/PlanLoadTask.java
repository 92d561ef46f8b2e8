/*
 * Applies the result of a plan load to the CoachPlanFragment behind a RunContext, but only while
 * requestId still equals the fragment's requestSeq. Mode 0 loads the plan, mode 1 shows the
 * empty-week state, and any other mode shows the unreadable-plan error.
 */
package app.ui4;

import java.util.Collections;

import runner.RunContext;

public final class PlanLoadTask implements Runnable {
    public final int mode;
    public final RunContext host;
    public final long requestId;

    public PlanLoadTask(RunContext host, long requestId, int mode) {
        this.mode = mode;
        this.host = host;
        this.requestId = requestId;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                CoachPlanFragment f = (CoachPlanFragment) host.fragment;
                if (requestId == f.requestSeq) {
                    f.loadPlan();
                }
                return;
            }
            // Java matches case 1 by value even though default is listed first. This branch marks
            // the plan not ready, clears the pending decision and disables the action buttons
            // before showing the error banner with true.
            default: {
                CoachPlanFragment f = (CoachPlanFragment) host.fragment;
                if (requestId == f.requestSeq) {
                    f.planReady = false;
                    f.pendingDecision = null;
                    f.updateActionButtons(false);
                    f.setBannerMessage("课表暂不可读取，请联网后重试；展示内容不能直接开练", true);
                }
                return;
            }
            case 1: {
                CoachPlanFragment f = (CoachPlanFragment) host.fragment;
                if (requestId == f.requestSeq) {
                    f.resetState();
                    f.updateWeekTitle(Collections.emptyList());
                    f.setBannerMessage("这周还没有已采用课表，可先生成并采用训练草稿", false);
                }
            }
        }
    }
}
