/*
 * Handles the buttons of a run-recovery dialog in RunActivity. Kinds 0, 1 and 3 dismiss the
 * recovery entry. Kind 2 starts a RecordingRecoveryJob, but only when several checks on the
 * activity, the recorder and the entry's owner pass. Any other kind resumes the paused run. It
 * copies the entry into the activity's recovery fields, switches the UI to starting and sends a
 * RECOVER_PAUSED intent to RunRecordingService with a one-second timeout. If the service cannot be
 * started, it resets to stopped.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

import com.example.relay_apk.run.RunRecordingService;

import app.dispatch.ActionDispatcher;
import app.journey.TextJoiner;
import services.ServiceLauncher;
import app.workout.CoachHelpers;
import app.workout.WorkoutRecoveryEntry;

import java.util.UUID;

public final class RunStartClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final RunActivity activity;

    public final WorkoutRecoveryEntry entry;

    public RunStartClickListener(RunActivity activity, WorkoutRecoveryEntry entry, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                boolean bool = RunActivity.authPromptShown;
                activity.dismissRecovery(entry);
                return;
            case 1:
                boolean bool2 = RunActivity.authPromptShown;
                activity.dismissRecovery(entry);
                return;
            case 2: {
                RunActivity activity = this.activity;
                if (!activity.destroyed) {
                    RunRecordingService service = RunRecordingService.instance;
                    // If either CoachHelpers check is true, the tap is ignored without any
                    // message.
                    if (CoachHelpers.isRecordingPaused() || CoachHelpers.isServiceRunning()) {
                        return;
                    }
                    WorkoutRecoveryEntry entry = this.entry;
                    // An entry whose owner namespace the activity does not allow gets a toast, and
                    // no job is started.
                    if (!activity.isOwnerAllowed(entry.ownerNamespace)) {
                        TextJoiner.showToast(activity, 2131824959, activity, 1);
                        return;
                    }
                    ActionDispatcher dispatcher = new ActionDispatcher(activity, 7, entry);
                    new RecordingRecoveryJob(dispatcher, entry, activity).start();
                    return;
                }
                return;
            }
            case 3:
                boolean bool3 = RunActivity.authPromptShown;
                activity.dismissRecovery(entry);
                return;
        }
        RunActivity activity = this.activity;
        // destroyed is set further down once a resume begins. A second tap while that resume is
        // pending therefore lands here and only shows the toast.
        if (activity.destroyed) {
            TextJoiner.showToast(activity, 2131824952, activity, 1);
            return;
        }
        WorkoutRecoveryEntry entry = this.entry;
        String ownerNamespace = entry.ownerNamespace;
        if (!activity.isOwnerAllowed(ownerNamespace)) {
            TextJoiner.showToast(activity, 2131824952, activity, 1);
            return;
        }
        activity.destroyed = true;
        // These fields must be set before the intent is built, because its extras are read from
        // them. pauseDeadline records the elapsedRealtime at which the request was sent.
        activity.pendingSessionKey = ownerNamespace;
        activity.recoveryRequestId = UUID.randomUUID().toString();
        activity.recoveryId = entry.runId;
        activity.activitySeq = entry.startedAtMs;
        activity.pauseDeadline = SystemClock.elapsedRealtime();
        activity.runState = "starting";
        activity.updateControlVisibility();
        activity.actionText.setText(activity.getString(2131824953));
        Intent intent = new Intent(activity, RunRecordingService.class).setAction("fpsr.run.RECOVER_PAUSED").putExtra("activity_owner", activity.pendingSessionKey).putExtra("recovery_request_id", activity.recoveryRequestId).putExtra("local_run_id", activity.recoveryId).putExtra("started_at_ms", activity.activitySeq);
        try {
            ServiceLauncher.start(activity, intent);
            // The earlier timeout is removed first so that at most one is pending. It is posted
            // again for 1000 ms only if destroyed is still set after the launch.
            activity.timeoutHandler.removeCallbacks(activity.timeoutRunnable);
            if (activity.destroyed) {
                activity.timeoutHandler.postDelayed(activity.timeoutRunnable, 1000L);
            }
            return;
        } catch (RuntimeException exception) {
            activity.lastFinishedKey = RunActivity.formatPlanTriple(entry);
            activity.clearRecoveryState();
            activity.runState = "stopped";
            activity.updateControlVisibility();
            activity.actionText.setText(activity.getString(2131824954));
            Toast.makeText(activity, activity.getString(2131824955), 1).show();
            activity.actionText.post(new RunActivityTask(activity, 17));
        }
    }
}
