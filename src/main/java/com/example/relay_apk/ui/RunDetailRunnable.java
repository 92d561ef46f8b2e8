/*
 * Runs one RunDetailActivity action picked by a code, so the same Runnable class can be posted for
 * each action. The actions show a delete result, reset when the session has ended, run the agent
 * action, load the run, start the coach, or show the paid-required dialog.
 */
package com.example.relay_apk.ui;

import app.session.SessionManager;

public final class RunDetailRunnable implements Runnable {
    public final int action;
    public final RunDetailActivity activity;

    public RunDetailRunnable(RunDetailActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        RunDetailActivity activity = this.activity;
        switch (this.action) {
            case 0:
                RunDetailActivity.showDeleteResult(activity, false);
                return;
            case 1:
                // The reset happens only when the session is no longer alive; a live session
                // leaves the activity untouched.
                if (!activity.isSessionAlive()) {
                    activity.resetState();
                    return;
                }
                return;
            case 2:
                activity.runAgentAction();
                return;
            case 3:
                activity.loadRun();
                return;
            case 4:
                activity.uploadTask.startCoach();
                return;
            case 5:
                activity.getClass();
                RunShareHelper.showPaidRequiredDialog(activity);
                return;
            case 6:
                activity.getClass();
                // Action 6 comes back into this class with action 2, so runAgentAction runs
                // through AiSharingUtils.runIfAlive with a new SessionManager and the activity's
                // session.
                AiSharingUtils.runIfAlive(activity, new SessionManager(activity), activity.session, new RunDetailRunnable(activity, 2));
                return;
            // Action 7 and any unlisted code behave alike: the coach starts if the run is ready,
            // otherwise the run is loaded first.
            case 7:
                if (activity.isReady) {
                    activity.uploadTask.startCoach();
                } else {
                    activity.loadRun();
                }
                return;
            default:
                if (activity.isReady) {
                    activity.uploadTask.startCoach();
                } else {
                    activity.loadRun();
                }
                return;
        }
    }
}
