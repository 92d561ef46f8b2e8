/*
 * Keeps one delayed task posted to the session manager's main handler, identified by a token and a
 * sequence, along with the runnables still queued for it. Both cancel methods remove those
 * runnables, reset the fields under lock and raise cancelGeneration. Later code compares its
 * captured token, sequence, generation and time through matches or isArmed to learn whether its
 * scheduling is still the live one.
 */
package app.device;

import app.ble2.GattTask;
import com.example.relay_apk.ui.BackgroundLoadRunnable;

public final class DelayedTaskHolder {
    public final HudSessionManager h;
    public final Object lock = new Object();
    public Object token;
    public long sequence;
    public long scheduledAt;
    /**
     * Raised by every cancel; e.g. a task captured at generation 4 fails isArmed after a cancel
     * makes it 5, even if token and sequence are reused.
     */
    public long cancelGeneration;
    public boolean armed;
    public int state;
    public GattTask pendingCallback;
    public BackgroundLoadRunnable pendingAction;

    public DelayedTaskHolder(HudSessionManager h, HudLayoutBuilder o1, HudLayoutBuilder o2) {
        this.h = h;
    }

    public final boolean matches(long candidateSequence, Object candidateToken) {
        // The token is compared by identity, so only the very object stored matches.
        return token == candidateToken && sequence == candidateSequence;
    }

    public final boolean isArmed(Object candidateToken,
                                 long candidateSequence,
                                 long candidateGeneration,
                                 long candidateAt) {
        return matches(candidateSequence, candidateToken)
                && candidateGeneration == cancelGeneration
                && candidateAt == scheduledAt && armed;
    }

    public final void cancelIfMatches(long candidateSequence, Object candidateToken) {
        synchronized (lock) {
            // A mismatch leaves everything as is, so a late cancel from an older scheduling cannot
            // clear a newer one.
            if (!matches(candidateSequence, candidateToken)) return;
            if (pendingCallback != null) {
                h.mainHandler.removeCallbacks(pendingCallback);
                pendingCallback = null;
            }
            if (pendingAction != null) {
                h.mainHandler.removeCallbacks(pendingAction);
                pendingAction = null;
            }
            armed = false;
            state = 0;
            token = null;
            sequence = 0;
            cancelGeneration++;
        }
    }

    public final void cancel() {
        synchronized (lock) {
            if (pendingCallback != null) {
                h.mainHandler.removeCallbacks(pendingCallback);
                pendingCallback = null;
            }
            if (pendingAction != null) {
                h.mainHandler.removeCallbacks(pendingAction);
                pendingAction = null;
            }
            armed = false;
            state = 0;
            token = null;
            sequence = 0;
            cancelGeneration++;
        }
    }
}
