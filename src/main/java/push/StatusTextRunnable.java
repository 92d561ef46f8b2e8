/*
 * Applies one status message on the UI thread, but only if the activity is still alive and its
 * generation still equals the request number captured earlier. Otherwise the message is dropped
 * silently. Mode 0 sets the statusView text, and any other mode goes through showStatus.
 */
package push;

import com.example.relay_apk.push.PushSettingsActivity;

public final class StatusTextRunnable implements Runnable {
    public final String message;
    public final int requestId;
    public final PushSettingsActivity activity;
    public final int mode;

    public StatusTextRunnable(PushSettingsActivity activity, int requestId, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (mode){
            case 0: {
                int noRequest = PushSettingsActivity.NO_REQUEST;
                // generation is read on the UI thread, where the click handlers also change it, so
                // the comparison sees the latest request.
                if (!activity.isFinishing()
                        && !activity.isDestroyed()
                        && requestId == activity.generation) {
                    activity.statusView.setText(message);
                }
                return;
            }
            default: {
                int noRequest = PushSettingsActivity.NO_REQUEST;
                if (!activity.isFinishing()
                        && !activity.isDestroyed()
                        && requestId == activity.generation) {
                    activity.showStatus(message);
                }
                return;
            }
        }
    }
}
