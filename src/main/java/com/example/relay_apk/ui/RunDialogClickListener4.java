/*
 * Handles button presses for a two-step choice in RunActivity. Action 0 belongs to the first
 * dialog: choice 0 applies the selection with false, and any other choice opens a confirmation
 * dialog whose positive button carries a new listener with action 1. That listener applies the
 * selection with true. Both branches check again that the rule still matches the activity's
 * planCache and that target equals the current workout type; if not, the press does nothing.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.e_2;
import app.session.Account;
import app.ui.dialog.DialogBuilder;
import app.workout.ActivityTypes;

public final class RunDialogClickListener4 implements DialogInterface.OnClickListener {

    /**
     * 0 marks the first dialog; every other value takes the default branch and acts as the
     * confirmation.
     */
    public final int action;

    public final RunActivity activity;

    public final Account rule;

    public final String target;

    public RunDialogClickListener4(RunActivity activity, Account rule, String target, int action) {
        this.action = action;
        this.activity = activity;
        this.rule = rule;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {

            case 0:

                // Only acts while the rule still applies to the current workout type.
                if (this.rule != null && this.rule.matches(this.activity.planCache) && this.target.equals(ActivityTypes.fromFreeKey(this.activity.workoutType))) {

                    if (which == 0) this.activity.applySelection(false);

                    else {
                        // Any other choice asks for confirmation first.
                        DialogBuilder builder = new DialogBuilder(this.activity);
                        String title = this.activity.getString(2131824992);
                        e_2 params = (e_2) builder.params;
                        params.d = title;
                        params.f = this.activity.getString(2131824993);
                        builder.setNegativeButton(this.activity.getString(2131824994), null);
                        // The confirmation carries over the same activity, rule and target, so the
                        // second press checks against exactly what the first press saw.
                        builder.setPositiveButton(this.activity.getString(2131824995), new RunDialogClickListener4(this.activity, this.rule, this.target, 1));
                        builder.show();
                    }
                }

                break;
            default:

                // The check is repeated here because the plan cache or workout type may change
                // while the confirmation dialog is open.
                if (this.rule != null && this.rule.matches(this.activity.planCache) && this.target.equals(ActivityTypes.fromFreeKey(this.activity.workoutType))) this.activity.applySelection(true);

                break;
        }
    }
}
