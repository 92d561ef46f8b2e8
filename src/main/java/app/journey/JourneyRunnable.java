/*
 * Runs one of two deferred steps on a JourneyActivity, picked by mode. Mode 0 closes the journey
 * once the session is no longer valid. Any other mode ends a pending capture by clearing the flag
 * and the selected keys, then scheduling an export.
 */
package app.journey;

import com.example.relay_apk.journey.JourneyActivity;

// Deferred journey work: closing an invalid session, or clearing a pending capture.
public final class JourneyRunnable implements Runnable {
    public final int mode;
    public final JourneyActivity activity;

    public JourneyRunnable(JourneyActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        JourneyActivity journeyActivity = this.activity;
        switch (this.mode) {
            case 0:
                if (!journeyActivity.isSessionValid()) {
                    journeyActivity.closeJourney();
                    return;
                }
                return;
            default:
                // Clears the flag that the capture dialog sets when it queues its background work.
                journeyActivity.capturePending = false;
                journeyActivity.selectedKeys.clear();
                journeyActivity.scheduleExport();
                return;
        }
    }
}
