/*
 * Routes the JSON result of a coach-plan request back to CoachPlanBuilderActivity, choosing one of
 * three task types by mode. Mode 0 posts a DispatchTask straight to the UI thread. Mode 1 and any
 * other mode go through runIfCurrent with the captured plan id. Within each mode, an integer tag
 * separates the error variant from the success variant: 22 and 23, 28 and 29, or 0 and 1.
 */
package com.example.relay_apk.ui;

import org.json.JSONObject;

import app.ble.DispatchTask;
import app.session.JsonCallback2;
import app.task.BackgroundTask;

public final class CoachPlanCallback implements JsonCallback2 {
    public final int mode;
    public final CoachPlanBuilderActivity activity;
    public final long planId;

    /**
     * The mode is fixed for each instance, so one callback object reports both error and success
     * through the same path.
     */
    public CoachPlanCallback(CoachPlanBuilderActivity coachPlanBuilderActivity, long j, int i) {
        this.mode = i;
        this.activity = coachPlanBuilderActivity;
        this.planId = j;
    }

    @Override // app.session.JsonCallback2
    public final void onError(String str) {
        switch (this.mode) {
            case 0:
                CoachPlanBuilderActivity coachPlanBuilderActivity = this.activity;
                coachPlanBuilderActivity.runOnUiThread(new DispatchTask(this, this.planId, str, 22));
                return;
            case 1:
                CoachPlanBuilderActivity.runIfCurrent(this.activity, this.planId, new BackgroundTask(this, 28, str));
                return;
            default:
                CoachPlanBuilderActivity.runIfCurrent(this.activity, this.planId, new ActivityAction3(this, 0, str));
                return;
        }
    }

    @Override // app.session.JsonCallback2
    public final void onSuccess(JSONObject jSONObject) {
        switch (this.mode) {
            case 0:
                CoachPlanBuilderActivity coachPlanBuilderActivity = this.activity;
                coachPlanBuilderActivity.runOnUiThread(new DispatchTask(this, this.planId, jSONObject, 23));
                return;
            case 1:
                CoachPlanBuilderActivity.runIfCurrent(this.activity, this.planId, new BackgroundTask(this, 29, jSONObject));
                return;
            default:
                CoachPlanBuilderActivity.runIfCurrent(this.activity, this.planId, new ActivityAction3(this, 1, jSONObject));
                return;
        }
    }
}
