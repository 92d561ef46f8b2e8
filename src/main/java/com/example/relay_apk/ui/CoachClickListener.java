/*
 * One click listener serves three plan-builder controls, chosen by action. 0 submits the refine
 * text as feedback and 1 closes the screen. Any other value opens the sport preflight screen only
 * while checkSessionValid returns true.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;

public final class CoachClickListener implements View.OnClickListener {
    public final int action;
    public final CoachPlanBuilderActivity activity;

    public CoachClickListener(CoachPlanBuilderActivity coachPlanBuilderActivity, int i) {
        this.action = i;
        this.activity = coachPlanBuilderActivity;
    }

    @Override
    public final void onClick(View view) {
        CoachPlanBuilderActivity coachPlanBuilderActivity = this.activity;
        switch (this.action) {
            case 0:
                // The text is read when the click happens, not when the listener is created.
                coachPlanBuilderActivity.submitFeedback(coachPlanBuilderActivity.refineInput.getText().toString());
                return;
            case 1:
                coachPlanBuilderActivity.finish();
                return;
            default:
                if (coachPlanBuilderActivity.checkSessionValid()) {
                    coachPlanBuilderActivity.startActivity(new Intent(coachPlanBuilderActivity, SportPreflightActivity.class));
                    return;
                }
                return;
        }
    }
}
