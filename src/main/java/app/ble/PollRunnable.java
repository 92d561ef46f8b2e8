/*
 * Drives a ring session's periodic work: kind 0 runs one polling pass, and any other kind
 * disconnects the session. After a pass, if the session is still open, the next pass is scheduled
 * 250 ms later on the manager's main poster. A pass may release an idle session and stops a
 * draining command queue after 5000 ms without activity. It then lets the sport command controller
 * produce a timeout frame, sends commands and refreshes state.
 */
package app.ble;

import android.os.SystemClock;

public final class PollRunnable implements Runnable {

    public final int kind;
    public final RingSession owner;

    public PollRunnable(RingSession session, int kind) {
        this.kind = kind;
        this.owner = session;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                RingSession session = owner;
                if (!session.closed) {
                    if (!session.started && !session.isActive()) {
                        session.release();
                    }
                    // Each step can close the session, so closed is checked again before the next
                    // step, and a closed session ends the loop without rescheduling.
                    if (session.closed) {
                        break;
                    }
                    long now = SystemClock.elapsedRealtime();
                    if (session.commandQueue.running && session.commandQueue.draining &&
                            now - session.commandQueue.lastActivity >= 5000L) {
                        session.commandQueue.stop();
                    }
                    if (session.closed) {
                        break;
                    }
                    long timeoutNow = SystemClock.elapsedRealtime();
                    SportCommandController sportCommandController = session.sessionState;

                    long resetCount = sportCommandController.requestResetSignal;
                    Frame frame = null;
                    // A timeout frame is built only while the controller is neither ENDED nor
                    // FAILED and both time checks pass; otherwise sendCommands receives null.
                    if (true && sportCommandController.state !=
                            ConnectionPhase.ENDED && sportCommandController.state !=
                            ConnectionPhase.FAILED && sportCommandController
                        .acceptElapsedTime(timeoutNow) && sportCommandController.isCommandTimeout(timeoutNow)) {
                        frame = sportCommandController.onTimeout(timeoutNow);
                    }
                    session.sendCommands(frame);
                    session.refreshState();
                    // Keep polling every 250 ms until the session is closed
                    if (!session.closed) {
                        session.owner.mainPoster.postDelayed(new PollRunnable(session, 0), 250L);
                    }
                    break;
                }
                break;
            default:
                owner.disconnect();
                break;
        }
    }

}
