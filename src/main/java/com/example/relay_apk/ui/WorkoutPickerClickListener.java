/*
 * Click listener for the workout picker screen that runs one action chosen by mode: opening a plan
 * screen, closing the screen, starting voice input, or switching between the outdoor and indoor
 * tabs.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;

public final class WorkoutPickerClickListener implements View.OnClickListener {
    public final int mode;
    public final WorkoutPickerActivity activity;

    public WorkoutPickerClickListener(WorkoutPickerActivity workoutPickerActivity, int i) {
        this.mode = i;
        this.activity = workoutPickerActivity;
    }

    @Override
    public final void onClick(View view) {
        WorkoutPickerActivity workoutPickerActivity = this.activity;
        switch (this.mode) {
            case 0:
                int i = WorkoutPickerActivity.NONE;
                // Modes 0 and 1 open a plan screen only with a valid session, and both pass
                // sportType. Mode 0 opens a plan sub-screen under coach_domain; mode 1 goes
                // through OutdoorPlanActivity.createIntent.
                if (workoutPickerActivity.isSessionValid()) {
                    workoutPickerActivity.startActivity(new Intent(workoutPickerActivity, SubScreenActivity.class).putExtra("screen", "plan").putExtra("coach_domain", workoutPickerActivity.sportType));
                    return;
                }
                return;
            case 1:
                int i2 = WorkoutPickerActivity.NONE;
                if (workoutPickerActivity.isSessionValid()) {
                    workoutPickerActivity.startActivity(OutdoorPlanActivity.createIntent(workoutPickerActivity, workoutPickerActivity.sportType));
                    return;
                }
                return;
            case 2:
                int i3 = WorkoutPickerActivity.NONE;
                workoutPickerActivity.finish();
                return;
            case 3:
                int i4 = WorkoutPickerActivity.NONE;
                workoutPickerActivity.startVoiceListening();
                return;
            case 4:
                // indoorMode is set before styling so the indoor tab reads the new value. The
                // outdoor tab is styled true and the indoor tab false, and then the content is
                // rebuilt.
                workoutPickerActivity.indoorMode = false;
                workoutPickerActivity.styleTab(workoutPickerActivity.outdoorTab, true);
                workoutPickerActivity.styleTab(workoutPickerActivity.indoorTab, workoutPickerActivity.indoorMode);
                workoutPickerActivity.rebuildContent();
                return;
            default:
                // Any mode above 4, or below 0, selects indoor: the outdoor tab is styled false
                // (!true) and the indoor tab true from indoorMode, and then the content is
                // rebuilt.
                workoutPickerActivity.indoorMode = true;
                workoutPickerActivity.styleTab(workoutPickerActivity.outdoorTab, !true);
                workoutPickerActivity.styleTab(workoutPickerActivity.indoorTab, workoutPickerActivity.indoorMode);
                workoutPickerActivity.rebuildContent();
                return;
        }
    }
}
