/*
 * Handles three buttons of WorkoutBuilderActivity, chosen by mode: 0 closes the builder, 1
 * validates and saves the workout being edited, and any other mode appends a default segment to
 * it. Saving and appending both work on the activity's shared workout object, so segments added
 * here are the ones later checked and saved.
 */
package com.example.relay_apk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.example.relay_apk.workouts.WorkoutStore;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.relay.Utils;
import app.upload.RunUploads;

public final class WorkoutBuilderClickListener implements View.OnClickListener {
    public final int mode;
    public final WorkoutBuilderActivity activity;

    public WorkoutBuilderClickListener(WorkoutBuilderActivity workoutBuilderActivity, int i) {
        this.mode = i;
        this.activity = workoutBuilderActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                String[] strArr = WorkoutBuilderActivity.segmentTypeKeys;
                this.activity.finish();
                break;
            // Every branch of this case ends in break; without them, control would fall into the
            // default case and add a segment.
            case 1:
                WorkoutBuilderActivity workoutBuilderActivity = this.activity;
                String readText = Utils.readText(workoutBuilderActivity.nameInput);
                // A missing or empty name, or an empty segment list, stops the save with a short
                // toast and leaves the screen open.
                if (TextUtils.isEmpty(readText)) {
                    Toast.makeText(workoutBuilderActivity, LanguageStrings.localize(LanguageText.app, "训练名称不能空"), 0).show();
                    break;
                } else if (workoutBuilderActivity.workout.segments.isEmpty()) {
                    Toast.makeText(workoutBuilderActivity, LanguageStrings.localize(LanguageText.app, "至少加 1 段"), 0).show();
                    break;
                } else {
                    WorkoutStore.Workout workoutStore$Workout = workoutBuilderActivity.workout;
                    // The name is written onto the workout before RunUploads.saveWorkout is
                    // called, so the saved workout carries it; the screen then closes.
                    workoutStore$Workout.name = readText;
                    RunUploads.saveWorkout(workoutBuilderActivity, workoutStore$Workout);
                    Toast.makeText(workoutBuilderActivity, LanguageStrings.localize(LanguageText.app, "已保存"), 0).show();
                    workoutBuilderActivity.finish();
                    break;
                }
            default:
                String[] strArr2 = WorkoutBuilderActivity.segmentTypeKeys;
                WorkoutBuilderActivity workoutBuilderActivity2 = this.activity;
                workoutBuilderActivity2.getClass();
                // The new segment is an interval with a distance target of 400, and its pace and
                // heart-rate zone are left at 0. The rows are rebuilt afterwards so the segment
                // appears on screen.
                WorkoutStore.Segment workoutStore$Segment = new WorkoutStore.Segment();
                workoutStore$Segment.type = "interval";
                workoutStore$Segment.targetKind = "distance";
                workoutStore$Segment.targetValue = 400.0d;
                workoutStore$Segment.paceS = 0;
                workoutStore$Segment.hrZone = 0;
                workoutBuilderActivity2.workout.segments.add(workoutStore$Segment);
                workoutBuilderActivity2.rebuildSegmentRows();
                break;
        }
    }
}
