/*
 * Result handler for a run's delete actions, run with the presenter's owner cast to
 * RunDetailActivity. Kind 0 handles a plain delete: on success it clears the API cache, shows a
 * long toast and closes the screen, and on failure it restores the buttons and shows the error.
 * Any other kind handles a cloud delete, which marks the delete as acknowledged on success and on
 * failure.
 */
package com.example.relay_apk.ui;

import android.widget.TextView;
import android.widget.Toast;

import com.example.relay_apk.R;

import app.relay.support.ExperienceRenderer;

public final class RunDetailResultTask implements Runnable {
    public final int kind;
    public final RunDetailPresenter owner;
    public final boolean success;
    public final String message;

    public RunDetailResultTask(RunDetailPresenter owner, boolean success, String message, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.success = success;
        this.message = message;
    }

    @Override
    public final void run() {
        String message = this.message;
        boolean success = this.success;
        RunDetailPresenter owner = this.owner;
        int kind = this.kind;
        switch (kind) {
            case 0:
                {
                    RunDetailActivity activity = (RunDetailActivity) owner.owner;
                    // Nothing is touched once the session is no longer alive, so isCloudDeleting
                    // stays set in that case.
                    if (activity.isSessionAlive()) {
                        activity.isCloudDeleting = false;
                        if (success) {
                            ExperienceRenderer.clearApiCache(activity);
                            // Toast duration 1 is Toast.LENGTH_LONG; the 0 used below is
                            // LENGTH_SHORT.
                            Toast.makeText(activity, activity.getString(R.string.deleted), 1).show();
                            activity.finish();
                        } else {
                            activity.refreshButtons();
                            Toast.makeText(activity, activity.getString(R.string.delete_failed_prefix) + GuideDialogs.getErrorMessage(activity, message), 1).show();
                        }
                    }
                    return;
                }
            default:
                {
                    RunDetailActivity activity = (RunDetailActivity) owner.owner;
                    if (activity.isSessionAlive()) {
                        activity.isCloudDeleting = false;
                        activity.cloudDeleteAcked = true;
                        if (success) {
                            Toast.makeText(activity, activity.getString(R.string.cloud_record_deleted), 0).show();
                            activity.finish();
                        } else {
                            // On failure the screen stays open. The status line shows the pending
                            // text plus the error, with a null message first turned into an empty
                            // string, and a toast says the delete was queued.
                            activity.refreshButtons();
                            ((TextView) activity.findViewById(R.id.historyStatus))
                                    .setText(new StringBuilder().append(activity.getString(R.string.cloud_delete_pending_status))
                                    .append(GuideDialogs.getErrorMessage(activity, message == null ? "" : message)).toString());
                            Toast.makeText(activity, activity.getString(R.string.cloud_delete_queued), 1).show();
                        }
                    }
                    return;
                }
        }
    }
}
