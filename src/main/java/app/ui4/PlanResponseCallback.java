/*
 * Turns a plan API reply into UI work on a CoachPlanFragment. For kinds 0 to 3, the reply goes to
 * runIfCurrent with requestId and task tags 7 to 10: a TaggedRunnable with the data on success, or
 * a SwitchRunnable on failure. Any other kind parses a CoachAdvisory and hands it to runOnUi, and
 * ignores errors.
 */
package app.ui4;

import org.json.JSONObject;

import app.plan.CoachAdvisory;
import app.session.JsonCallback2;
import app.workout.SwitchRunnable;

public final class PlanResponseCallback implements JsonCallback2 {
    public final int kind;
    public final CoachPlanFragment planner;
    public final long requestId;

    public PlanResponseCallback(CoachPlanFragment f, long id, int kind) {
        this.kind = kind;
        planner = f;
        requestId = id;
    }

    @Override public void onSuccess(final JSONObject data) {
        switch (kind) {
            default: {
                // Parsing happens on whichever thread calls onSuccess. Only the parsed advisory
                // and requestId go into the MainThreadTask, which is not gated by runIfCurrent
                // here.
                final CoachAdvisory a = CoachAdvisory.parse(data);
                planner.runOnUi(new MainThreadTask(this, requestId, a, 3));
                return;
            }
            case 0:
                planner.runIfCurrent(new TaggedRunnable(this, 7, data), requestId);
                return;
            case 1:
                planner.runIfCurrent(new TaggedRunnable(this, 8, data), requestId);
                return;
            case 2:
                planner.runIfCurrent(new TaggedRunnable(this, 9, data), requestId);
                return;
            case 3:
                planner.runIfCurrent(new TaggedRunnable(this, 10, data), requestId);
        }
    }

    @Override public void onError(String message) {
        // The error message is not passed to any task; each SwitchRunnable gets only its tag and
        // this callback.
        switch (kind) {
            default:
                return;
            case 0:
                planner.runIfCurrent(new SwitchRunnable(7, this), requestId);
                return;
            case 1:
                planner.runIfCurrent(new SwitchRunnable(8, this), requestId);
                return;
            case 2:
                planner.runIfCurrent(new SwitchRunnable(9, this), requestId);
                return;
            case 3:
                planner.runIfCurrent(new SwitchRunnable(10, this), requestId);
        }
    }

    private void reportFailure(String message) {
    }
}
