/*
 * Deferred action against the coach plan builder. Kind 0 scrolls the scroll view to y = value.
 * Kinds 1, 2 and any other value store value as days per week, session minutes or week count and
 * then re-render the plan.
 */
package com.example.relay_apk.ui;

public final class CoachPlanScrollTask implements Runnable {
    public final int value;
    public final int kind;
    public final CoachPlanBuilderActivity activity;

    public CoachPlanScrollTask(CoachPlanBuilderActivity activity, int value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        int value = this.value;
        CoachPlanBuilderActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.scrollView.scrollTo(0, value);
                return;
            case 1: {
                String[] goalLabels = CoachPlanBuilderActivity.goalLabels;
                // The inputs are copied into the fields before the chosen field is overwritten, so
                // render(true) sees the other edited values together with the new one.
                activity.syncInputsToFields();
                activity.daysPerWeek = value;
                activity.render(true);
                return;
            }
            case 2: {
                String[] goalLabels = CoachPlanBuilderActivity.goalLabels;
                activity.syncInputsToFields();
                activity.sessionMinutes = value;
                activity.render(true);
                return;
            }
            default: {
                String[] goalLabels = CoachPlanBuilderActivity.goalLabels;
                activity.syncInputsToFields();
                activity.weekCount = value;
                activity.render(true);
                return;
            }
        }
    }
}
