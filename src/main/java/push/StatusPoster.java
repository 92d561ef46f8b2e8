/*
 * Lets background tasks post status text to the UI thread for a given request number. Mode 0 sends
 * the text through showStatus, and any other mode writes statusView directly, using
 * StatusTextRunnable modes 1 and 0 respectively.
 */
package push;

import com.example.relay_apk.push.PushSettingsActivity;

/**
 * 把一行状态贴到主线程的组件。
 */
public final class StatusPoster {
    public final int mode;
    public final PushSettingsActivity activity;
    /**
     * The generation value captured when the request started, copied into each runnable for the
     * staleness check.
     */
    public final int requestId;

    public StatusPoster(PushSettingsActivity activity, int requestId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
    }

    public final void postStatus(String text) {
        switch (mode) {
            default: {
                int noRequest = PushSettingsActivity.NO_REQUEST;
                int i = requestId;
                activity.runOnUiThread(new StatusTextRunnable(activity, i, text, 0));
                return;
            }
            case 0: {
                int noRequest = PushSettingsActivity.NO_REQUEST;
                int i = requestId;
                activity.runOnUiThread(new StatusTextRunnable(activity, i, text, 1));
                return;
            }
        }
    }
}
