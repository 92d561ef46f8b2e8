/*
 * Handles a positive dialog click in one of two ways, chosen by action. Action 0 asks the group
 * API to create an invite for the group whose id is the captured long. Any other action treats
 * that long as a request sequence and opens the coach plan's pre-workout schedule only while it
 * still equals requestSeq and the current plan is usable.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

import org.json.JSONObject;

import app.text.StringFormat;
import app.ui4.CoachPlanFragment;

public final class GroupInviteDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object object;
    public final long runnerId;

    public GroupInviteDialogListener(Object obj, long j, int i) {
        this.action = i;
        this.object = obj;
        this.runnerId = j;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        long j = this.runnerId;
        Object obj = this.object;
        switch (this.action) {
            case 0:
                int i2 = RunGroupActivity.DEFAULT_MODE;
                RunGroupActivity runGroupActivity = (RunGroupActivity) obj;
                runGroupActivity.getClass();
                JSONObject jSONObject = new JSONObject();
                try {
                    // The body asks for an invite valid for seven days. If the put fails, the
                    // exception is swallowed and the request is still sent with an empty object.
                    jSONObject.put("expires_in_days", 7);
                } catch (Exception unused) {
                }
                runGroupActivity.groupApi.post(StringFormat.format(new StringBuilder("/groups/"), j, "/invite"), jSONObject, new RunGroupCallback(runGroupActivity, 2));
                return;
            default:
                CoachPlanFragment coachPlanFragment = (CoachPlanFragment) obj;
                if (j == coachPlanFragment.requestSeq && coachPlanFragment.canUseCurrentPlan()) {
                    coachPlanFragment.openPreWorkoutSchedule();
                    return;
                }
                return;
        }
    }
}
