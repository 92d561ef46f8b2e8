package com.example.relay_apk.ui;

import android.widget.Toast;

import app.relay.support.RelayHelpers;

import org.json.JSONObject;

/**
 * Posted back to update the run detail screen. Kind 0 reports a failed cloud delete; other kinds
 * open chat for a run.
 */
public final class RunDetailTask implements Runnable {

    public final int kind;
    public final RunDetailActivity activity;
    public final String routeName;

    public RunDetailTask(RunDetailActivity activity, String routeName, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.routeName = routeName;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RunDetailActivity activity = this.activity;
                // Skips all UI work once the activity can no longer update its UI.
                if (activity.isSessionAlive()) {
                    activity.isCloudDeleting = false; activity.refreshButtons();
                    // The cloud-deleting flag is cleared before the buttons refresh, so they leave
                    // their busy state.
                    Toast.makeText(activity, activity.getString(2131824045) + LabelFormatter.getErrorMessage(activity, this.routeName), 1).show();
                }
                return;
            }
            default: {
                RunDetailActivity activity = this.activity;
                if (activity.isSessionAlive() && activity.localRun != null) {
                    String currentRunId = activity.clientRunId;
                    String routeName = this.routeName;
                    // routeName is compared with currentRunId, so chat opens only if the user is
                    // still on the same run. A late result for another run is dropped.
                    if (routeName.equals(currentRunId)) {
                        String context = new StringBuilder().append(activity.getString(2131823962))
                                .append(activity.isNonChineseLocale ? activity.getString(2131823989) : "").append("\n").append(RelayHelpers.buildChatContext(routeName, activity.localRun))
                                .toString();
                        activity.startActivity(SubScreenActivity.createChatIntent(activity, routeName, context, "chat", null, new JSONObject()));
                    }
                }
                return;
            }
        }
    }
}
