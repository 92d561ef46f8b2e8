/*
 * Sets one boolean on the manager's shared RetryGate and then closes the HUD, but only if
 * guard.isCurrentLink() still holds when the task runs. Callbacks from a replaced link therefore
 * do nothing. The parameter order of the constructor picks the mode: mode 0 writes abandoned, mode
 * 1 writes enabled. Each write happens under the RetryGate's monitor, and closeHud is called after
 * the lock is released.
 */
package app.device;

// Sets one HUD state flag and closes the HUD, only while the callback's link is current.
public final class FlagSetTask implements Runnable {
    public final int mode;
    public final GlassLinkCallback guard;
    public final HudSessionManager owner;
    public final boolean value;

    /**
     * Order (guard, owner, value) selects mode 0, which sets the abandoned flag.
     */
    public FlagSetTask(GlassLinkCallback guard, HudSessionManager owner, boolean value) {
        mode = 0;
        this.guard = guard;
        this.owner = owner;
        this.value = value;
    }

    /**
     * Order (guard, value, owner) selects mode 1, which sets the enabled flag.
     */
    public FlagSetTask(GlassLinkCallback guard, boolean value, HudSessionManager owner) {
        mode = 1;
        this.guard = guard;
        this.value = value;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                GlassLinkCallback guard = this.guard;
                HudSessionManager owner = this.owner;
                boolean z = this.value;
                if (guard.isCurrentLink()) {
                    RetryGate state = owner.hudState;
                    // Locks the RetryGate instance itself, the same monitor StateSetTask uses for
                    // hasError.
                    synchronized (state) {
                        state.abandoned = z;
                    }
                    owner.closeHud();
                    return;
                }
                return;
            default:
                GlassLinkCallback guard1 = this.guard;
                boolean z1 = this.value;
                HudSessionManager owner1 = this.owner;
                if (guard1.isCurrentLink()) {
                    // When the flag is being turned off, the mic monitor hears of the disconnect
                    // before enabled flips to false. Turning it on skips this call.
                    if (!z1) {
                        owner1.micMonitor.onDisconnect();
                    }
                    RetryGate state1 = owner1.hudState;
                    synchronized (state1) {
                        state1.enabled = z1;
                    }
                    owner1.closeHud();
                }
        }
    }
}
