/*
 * Handles a click on a journey media item by dispatching on kind. Kinds 0 and 1 both ask the
 * activity for a location sample for the item. Any other kind starts a background task for the
 * item on the activity's worker.
 */
package app.journey;

import android.view.View;

import com.example.relay_apk.journey.JourneyActivity;

import app.task.BackgroundTask;

public final class ClickListener implements View.OnClickListener {
    // Selects which click action this instance handles.
    public final int kind;

    public final JourneyActivity activity;

    public final JourneyMediaItem item;

    public ClickListener(JourneyActivity activity, JourneyMediaItem item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        JourneyMediaItem item = this.item;
        JourneyActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.requestLocationSample(item);
                break;
            case 1:
                activity.requestLocationSample(item);
                break;
            default:
                // The click is ignored when the session is no longer valid or a capture is already
                // pending, so repeated taps do not queue a second task.
                if (!activity.isSessionValid() || activity.capturePending) return;
                BackgroundTask task = new BackgroundTask(activity, 19, item);
                activity.worker.execute(task);
                break;
        }
    }
}
