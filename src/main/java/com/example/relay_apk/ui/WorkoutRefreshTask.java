/*
 * Launches the chosen activity type from the workout picker, with mode deciding the two launch
 * flags.
 */
package com.example.relay_apk.ui;

import app.workout.ActivityCatalog;
import app.workout.ActivityType;

public final class WorkoutRefreshTask implements Runnable {
    public final int mode;
    public final WorkoutPickerActivity activity;
    public final ActivityType workout;
    public WorkoutRefreshTask(WorkoutPickerActivity activity, ActivityType workout, int mode) { this.mode = mode; this.activity = activity; this.workout = workout; }
    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                WorkoutPickerActivity picker = activity;
                String sub = workout.key;
                // Mode 0 sets the indoor flag only when indoor mode is on and the type is neither
                // slow_jog nor a ride, and slow_jog sets the third argument. For example, with
                // indoor mode on a ride passes false, false.
                boolean slowJog = "slow_jog".equals(sub);
                picker.launchWorkout(sub, picker.indoorMode && !slowJog && !ActivityCatalog.isRideActivity(sub), slowJog, null);
                return;
            }
            // Mode 1 and every other mode launch with both flags false.
            case 1: {
                WorkoutPickerActivity picker = activity;
                picker.launchWorkout(workout.key, false, false, null);
                return;
            }
            default: {
                WorkoutPickerActivity picker = activity;
                picker.launchWorkout(workout.key, false, false, null);
                return;
            }
        }
    }
}
