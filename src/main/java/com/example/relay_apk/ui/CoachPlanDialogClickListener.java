/*
 * Dialog button listener that passes a plan key and a replace flag, both fixed at construction, to
 * the builder activity's applyPlan. It does the same whichever button was pressed, and ignores the
 * dialog itself.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

public final class CoachPlanDialogClickListener implements DialogInterface.OnClickListener {
    public final CoachPlanBuilderActivity activity;
    public final String planKey;
    public final boolean replace;
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        String[] keys = CoachPlanBuilderActivity.PLAN_KEYS;
        String key = planKey;
        boolean replaceFlag = replace;
        activity.applyPlan(key, replaceFlag);
    }

    public CoachPlanDialogClickListener(final CoachPlanBuilderActivity activity, final String planKey, final boolean replace) {
        this.activity = activity;
        this.planKey = planKey;
        this.replace = replace;
    }
}
