/*
 * Handles a click on one of two run-screen dialogs, picked by kind. Kind 0 asks the recording
 * service to discard a paused run. Any other kind starts a pause request with a fresh id and a
 * 5-second timeout. Both first ask RunActivity whether the captured AdaptationRequest is still
 * valid, so a click on a dialog left from an earlier request does nothing.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.example.relay_apk.run.RunRecordingService;

import app.plan.AdaptationRequest;
import app.workout.CoachHelpers;

import java.util.UUID;

public final class RunDialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final RunActivity activity;
    public final AdaptationRequest session;

    public RunDialogClick(RunActivity activity, AdaptationRequest session, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                RunActivity activity = this.activity;
                AdaptationRequest session = this.session;
                if (activity.isRequestValid(session)) {
                    String owner = session.sessionId;
                    // Discard is sent only while the run state for this owner is "paused";
                    // otherwise the click is ignored.
                    if ("paused".equals(CoachHelpers.getRunState(owner))) {
                        // The request is stored on the activity before the service is started.
                        activity.pendingStopRequest = session;
                        // The intent carries the request's owner, session id, local run id,
                        // terminal token and start time under the service's extra keys, taken from
                        // reused AdaptationRequest fields.
                        activity.startService(new Intent(activity, RunRecordingService.class)
                                .setAction("fpsr.run.DISCARD")
                                .putExtra("activity_owner", session.sessionId)
                                .putExtra("activity_session_id", session.actionId)
                                .putExtra("local_run_id", session.previousRevision)
                                .putExtra("terminal_token", session.adaptationType)
                                .putExtra("started_at_ms", session.createdAtNanos));
                    }
                }
                return;
            }
            default: {
                RunActivity activity = this.activity;
                AdaptationRequest session = this.session;
                // Requiring activeSession to be null stops a second pause from starting while one
                // is pending.
                if (activity.isRequestValid(session) && activity.activeSession == null) {
                    // A random UUID identifies this pause. It is saved in the CountdownState and
                    // sent as pause_request_id, so both sides hold the same id.
                    String string = UUID.randomUUID().toString();
                    boolean speedKnown = activity.speedKnown;
                    CountdownState countdownState = new CountdownState();
                    countdownState.session = session;
                    countdownState.requestId = string;
                    countdownState.speedKnown = speedKnown;
                    activity.activeSession = countdownState;
                    activity.endPauseOwner = session.sessionId;
                    activity.endPauseSession = session.actionId;
                    activity.endPauseId = session.previousRevision;
                    // timeoutTask is scheduled 5 000 ms ahead on the UI handler before the pause
                    // intent is sent.
                    activity.uiHandler.postDelayed(activity.timeoutTask, 5_000);
                    activity.startService(activity.buildActionIntent(session, "fpsr.run.PAUSE")
                            .putExtra("pause_request_id", string));
                }
                return;
            }
        }
    }
}
