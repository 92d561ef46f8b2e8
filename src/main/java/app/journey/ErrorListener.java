/*
 * Answers MediaPlayer errors for two owners chosen by kind. Kind 0 shows a fixed status message on
 * a JourneyActivity, and any other kind ends a MediaPlaybackTask with a message built from the
 * error code. Both return true, which tells MediaPlayer the error was handled, so its completion
 * listener is not called.
 */
package app.journey;

import android.media.MediaPlayer;

import com.example.relay_apk.journey.JourneyActivity;

import app.workout.MediaPlaybackTask;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    // Selects which player this instance handles.
    public final int kind;

    public final Object owner;

    public ErrorListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Object owner = this.owner;
        switch (kind) {
            case 0:
                ((JourneyActivity) owner).setStatus("\u771f\u5b9e\u89c6\u9891\u65e0\u6cd5\u64ad\u653e\uff0c\u53ef\u6362H.264/AAC\u7684MP4");
                return true;
            default:
                // Only what is used and extra is ignored. For example, what = 1 gives "MediaPlayer
                // 1".
                String message = "MediaPlayer " + what;
                ((MediaPlaybackTask) owner).finish(message);
                return true;
        }
    }
}
