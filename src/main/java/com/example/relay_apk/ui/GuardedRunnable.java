/*
 * Runs a wrapped action only while the activity is active and its generation still equals the
 * captured sequence. Mode 0 also requires the activity to be resumed; otherwise it parks a mode 1
 * copy as the pending action.
 */
package com.example.relay_apk.ui;

public final class GuardedRunnable implements Runnable {
    public final int mode;
    public final JalvenorLibraryActivity activity;
    public final long sequence;
    public final Runnable action;

    public GuardedRunnable(JalvenorLibraryActivity activity, long sequence, Runnable action, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.sequence = sequence;
        this.action = action;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                if (!activity.ensureActive() || sequence != activity.generation) return;
                // A paused activity keeps only the latest parked action, because each new one
                // replaces pendingAction.
                if (activity.resumed) action.run();
                else activity.pendingAction = new GuardedRunnable(activity, sequence, action, 1);
            }
            // Mode 1 runs the action as soon as the guards hold and ignores the resume state.
            default -> {
                if (activity.ensureActive() && sequence == activity.generation) action.run();
            }
        }
    }
}
