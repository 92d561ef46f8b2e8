/*
 * Runs one of two deferred actions on a CoachPlanFragment, chosen by the mode given at
 * construction. Mode 0 opens the pre-workout schedule; any other mode reloads the plan, but only
 * if canUseCurrentPlan allows it when the task runs.
 */
package app.ui4;

public final class DeferredActionRunnable implements Runnable
{
    public final int kind;
    public final CoachPlanFragment owner;

    public DeferredActionRunnable(CoachPlanFragment owner, int mode)
    {
        this.kind = mode;
        this.owner = owner;
    }

    @Override public final void run()
    {
        switch (this.kind)
        {
            case 0:
                this.owner.openPreWorkoutSchedule();

                break;
            default:
                CoachPlanFragment f = this.owner;

                if (f.canUseCurrentPlan())
                {
                    f.loadPlan();
                }
        }
    }
}
