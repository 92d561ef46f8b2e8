/*
 * Runs one plan action for a given session when its button is clicked, after two guards. A clear
 * pain state shows a toast and stops, and a plan context that cannot be built triggers a reload.
 * Action 3 is a start request, 1 verifies today's plan and 2 submits with code 1; any other value
 * does nothing.
 */
package app.ui4;

import android.view.View;
import android.widget.Toast;

import app.plan.PlanSession;
import app.plan.PlanSlot;

public final class PlanActionClickListener implements View.OnClickListener {
    public final CoachPlanFragment fragment;
    public final PlanSession plan;
    public final int action;

    public PlanActionClickListener(CoachPlanFragment fragment, PlanSession plan, int action) {
        this.fragment = fragment;
        this.plan = plan;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        if (fragment.isPainClear()) {
            fragment.showPainToast();
            return;
        }
        PlanSlot context = fragment.buildActionContext(plan);
        if (context == null) {
            fragment.retryLoad();
            return;
        }
        if (action == 3) {
            // For display state 3, the same message goes to the status line and, when the
            // fragment's check passes, to a long toast. Any other state goes to handleFailedStart.
            if (app.plan.TrainingPlanUtils.sessionDisplayState(context.detail) == 3) {
                fragment.setStatus("请在 Qualerix 眼镜的今日训练中开始");
                if (fragment.s()) {
                    Toast.makeText(fragment.O(), "请在 Qualerix 眼镜的今日训练中开始", Toast.LENGTH_LONG).show();
                }
            } else {
                fragment.handleFailedStart();
            }
        } else if (action == 1) {
            fragment.verifyTodayPlan(context);
        } else if (action == 2) {
            fragment.submitAction(context, 1, null, true);
        }
    }
}
