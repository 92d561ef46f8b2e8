/*
 * Mirrors one weekday checkbox into the schedule activity's shared weekdaysEnabled array and
 * redraws the screen.
 */
package com.example.relay_apk.ui;

import android.widget.CompoundButton;

public final class DayToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final PreWorkoutScheduleActivity activity;
    public final int dayIndex;

    public DayToggleListener(PreWorkoutScheduleActivity activity, int dayIndex) {
        this.activity = activity;
        this.dayIndex = dayIndex;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PreWorkoutScheduleActivity activity = this.activity;
        boolean[] weekdaysEnabled = activity.weekdaysEnabled;
        weekdaysEnabled[dayIndex] = isChecked;
        // The candidate plan is dropped before render, so any change to the chosen days discards a
        // plan built for the old day selection.
        activity.candidatePlan = null;
        activity.render();
    }
}
