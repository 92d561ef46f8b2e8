package com.example.relay_apk.ui;

import android.widget.Toast;

import app.workout.WorkoutRecoveryEntry;

/**
 * The answer of a job the run screen started, handled on its UI thread. Kind 1 is the unfinished
 * run of the "still recording" dialog: its journal entry is taken back, or the runner is told it
 * cannot be.
 */
public final class RunCallback {
    public final RunActivity activity;
    public final int kind;

    public RunCallback(RunActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public void onResult(WorkoutRecoveryEntry entry) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (entry != null) {
                activity.recover(entry);
            } else {
                Toast.makeText(activity, "上次运动无法继续记录，已保留在本机", Toast.LENGTH_LONG).show();
            }
        });
    }
}
