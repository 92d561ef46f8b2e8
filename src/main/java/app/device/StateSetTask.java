/*
 * Updates the hasError flag on the manager's RetryGate, or only closes the HUD, when
 * guard.isCurrentLink() still holds at run time. Mode 0 tells the mic monitor of a disconnect and
 * sets the error. Mode 1 clears it. Every other mode just closes the HUD. Flag writes use the
 * RetryGate's monitor, shared with FlagSetTask, and closeHud runs after the lock is released.
 */
package app.device;

// Updates the error state and closes the HUD, only while the callback's link is current.
public final class StateSetTask implements Runnable {
    public final GlassLinkCallback guard;
    public final HudSessionManager owner;
    public final int mode;

    public StateSetTask(GlassLinkCallback guard, HudSessionManager owner, int mode) {
        this.mode = mode;
        this.guard = guard;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (guard.isCurrentLink()) {
                    HudSessionManager owner = this.owner;
                    // The mic monitor is told before the error flag is set, matching FlagSetTask's
                    // disable path.
                    owner.micMonitor.onDisconnect();
                    RetryGate state = owner.hudState;
                    synchronized (state) {
                        state.hasError = true;
                    }
                    owner.closeHud();
                    return;
                }
                return;
            case 1:
                if (guard.isCurrentLink()) {
                    HudSessionManager owner1 = this.owner;
                    RetryGate state1 = owner1.hudState;
                    synchronized (state1) {
                        state1.hasError = false;
                    }
                    owner1.closeHud();
                    return;
                }
                return;
            // Every mode other than 0 and 1 closes the HUD without touching any flag.
            default:
                if (guard.isCurrentLink()) {
                    this.owner.closeHud();
                }
        }
    }
}
