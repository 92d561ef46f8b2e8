/*
 * A Runnable that opens a screen for one plan week, passing coach_domain and plan_week_start.
 * Action 0 opens PreWorkoutScheduleActivity; other values open SubScreenActivity with screen
 * "plan". Neither opens anything while checkSessionValid returns false.
 */
package com.example.relay_apk.ui;

import android.content.Intent;

import java.time.LocalDate;

public final class CoachWeekLauncher implements Runnable {
    public final int action;
    public final CoachPlanBuilderActivity activity;
    public final LocalDate weekStart;

    public CoachWeekLauncher(CoachPlanBuilderActivity coachPlanBuilderActivity, LocalDate localDate, int i) {
        this.action = i;
        this.activity = coachPlanBuilderActivity;
        this.weekStart = localDate;
    }

    @Override
    public final void run() {
        LocalDate localDate = this.weekStart;
        CoachPlanBuilderActivity coachPlanBuilderActivity = this.activity;
        switch (this.action) {
            case 0:
                if (coachPlanBuilderActivity.checkSessionValid()) {
                    // LocalDate.toString gives ISO yyyy-MM-dd. coachDomain is read when the task
                    // runs, not when it is created.
                    coachPlanBuilderActivity.startActivity(new Intent(coachPlanBuilderActivity, PreWorkoutScheduleActivity.class).putExtra("coach_domain", coachPlanBuilderActivity.coachDomain).putExtra("plan_week_start", localDate.toString()));
                    return;
                }
                return;
            default:
                if (coachPlanBuilderActivity.checkSessionValid()) {
                    coachPlanBuilderActivity.startActivity(new Intent(coachPlanBuilderActivity, SubScreenActivity.class).putExtra("screen", "plan").putExtra("coach_domain", coachPlanBuilderActivity.coachDomain).putExtra("plan_week_start", localDate.toString()));
                    return;
                }
                return;
        }
    }
}
