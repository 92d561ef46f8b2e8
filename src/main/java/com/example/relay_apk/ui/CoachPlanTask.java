/*
 * A Runnable that applies one plan-builder choice, held in value, to CoachPlanBuilderActivity;
 * action picks the field that changes. Every case except 0 changes state and then calls render.
 * Picking a goal also moves to step 1 and calls render(false); the other cases call render(true).
 * Cases 2 and the default call syncInputsToFields first, so typed input is kept before the screen
 * is redrawn.
 */
package com.example.relay_apk.ui;

public final class CoachPlanTask implements Runnable {
    public final int action;
    public final CoachPlanBuilderActivity activity;
    public final String value;

    public CoachPlanTask(CoachPlanBuilderActivity coachPlanBuilderActivity, String str, int i) {
        this.action = i;
        this.activity = coachPlanBuilderActivity;
        this.value = str;
    }

    @Override
    public final void run() {
        String str = this.value;
        CoachPlanBuilderActivity coachPlanBuilderActivity = this.activity;
        switch (this.action) {
            case 0:
                coachPlanBuilderActivity.submitFeedback(str);
                return;
            case 1:
                coachPlanBuilderActivity.goal = str;
                coachPlanBuilderActivity.step = 1;
                coachPlanBuilderActivity.render(false);
                return;
            case 2:
                coachPlanBuilderActivity.syncInputsToFields();
                coachPlanBuilderActivity.terrain = str;
                coachPlanBuilderActivity.render(true);
                return;
            case 3:
                // Toggle the day: remove it if it was already selected.
                if (!coachPlanBuilderActivity.offDays.add(str)) {
                    coachPlanBuilderActivity.offDays.remove(str);
                }
                coachPlanBuilderActivity.render(true);
                return;
            case 4:
                // Same toggle as for off days: add the injury, or remove it if it is already
                // present.
                if (!coachPlanBuilderActivity.injuries.add(str)) {
                    coachPlanBuilderActivity.injuries.remove(str);
                }
                coachPlanBuilderActivity.render(true);
                return;
            default:
                coachPlanBuilderActivity.syncInputsToFields();
                coachPlanBuilderActivity.intensity = str;
                coachPlanBuilderActivity.render(true);
                return;
        }
    }
}
