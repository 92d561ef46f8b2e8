/*
 * Runs one of six actions for OutdoorPlanActivity, chosen by mode. Modes 0, 3 and 4 open the coach
 * plan builder, the route library or a coach chat, but only while the session is valid. Mode 1
 * only saves the target, and mode 2 saves it and then starts the preflight screen. Any other mode
 * clears inputs that are no longer valid.
 */
package com.example.relay_apk.ui;

import android.content.Intent;

import androidx.appcompat.app.u_2;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.CoachContext;
import training.TrainingPlan;

public final class OutdoorPlanRunnable implements Runnable {
    public final int mode;
    public final OutdoorPlanActivity activity;

    public OutdoorPlanRunnable(OutdoorPlanActivity outdoorPlanActivity, int i) {
        this.mode = i;
        this.activity = outdoorPlanActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                OutdoorPlanActivity outdoorPlanActivity = this.activity;
                if (outdoorPlanActivity.isSessionValid()) {
                    // The current sport travels to the builder as the coach_domain extra.
                    outdoorPlanActivity.startActivity(new Intent(outdoorPlanActivity, CoachPlanBuilderActivity.class).putExtra("coach_domain", outdoorPlanActivity.sport));
                    return;
                }
                return;
            case 1:
                OutdoorPlanActivity outdoorPlanActivity2 = this.activity;
                outdoorPlanActivity2.saveTarget();
                return;
            case 2:
                OutdoorPlanActivity outdoorPlanActivity3 = this.activity;
                // Nothing more happens if saving fails. After a successful save, the session and
                // OutdoorGoalGate.canEdit for the owner and sport are checked again. If either
                // check fails, the inputs are cleared and the status line tells the user that the
                // account, sport or state changed and the plan must be reopened.
                if (outdoorPlanActivity3.saveTarget()) {
                    if (outdoorPlanActivity3.isSessionValid() && app.workout.OutdoorGoalGate.canEdit(outdoorPlanActivity3, outdoorPlanActivity3.owner, outdoorPlanActivity3.sport)) {
                        outdoorPlanActivity3.startActivity(new Intent(outdoorPlanActivity3, SportPreflightActivity.class));
                        return;
                    } else {
                        outdoorPlanActivity3.clearInputsIfInvalid();
                        outdoorPlanActivity3.statusText.setText(LanguageStrings.localize(LanguageText.app, "账号、运动或运动状态已变化，请重新打开规划后出发。"));
                        return;
                    }
                }
                return;
            case 3:
                OutdoorPlanActivity outdoorPlanActivity4 = this.activity;
                if (outdoorPlanActivity4.isSessionValid()) {
                    outdoorPlanActivity4.startActivity(new Intent(outdoorPlanActivity4, RouteLibraryActivity.class));
                    return;
                }
                return;
            case 4:
                OutdoorPlanActivity outdoorPlanActivity5 = this.activity;
                if (outdoorPlanActivity5.isSessionValid()) {
                    // The TrainingPlan returned by u_2.G may be null. In that case the chat gets a
                    // null description, while CoachContext.buildOutdoorContext still receives the
                    // sport and the null plan. The chat intent is tagged "before" and gets null
                    // for its remaining argument.
                    TrainingPlan readPlan = u_2.G(outdoorPlanActivity5, outdoorPlanActivity5.owner, outdoorPlanActivity5.sport);
                    outdoorPlanActivity5.startActivity(SubScreenActivity.createChatIntent(outdoorPlanActivity5, outdoorPlanActivity5.sport, readPlan == null ? null : readPlan.describe(), "before", null, CoachContext.buildOutdoorContext(outdoorPlanActivity5.sport, readPlan)));
                    return;
                }
                return;
            default:
                OutdoorPlanActivity outdoorPlanActivity6 = this.activity;
                outdoorPlanActivity6.clearInputsIfInvalid();
                return;
        }
    }
}
