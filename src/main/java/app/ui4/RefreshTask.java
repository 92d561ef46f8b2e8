/*
 * Runnable that casts the PanelRef's target to DiscoveryFragment and calls onNetworkChanged; both
 * modes do the same, and a target of another type throws ClassCastException.
 */
package app.ui4;

import app.net.PanelRef;

public final class RefreshTask implements Runnable {
    public final int mode;
    public final PanelRef owner;

    public RefreshTask(PanelRef owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> ((DiscoveryFragment) owner.target).onNetworkChanged();
            default -> ((DiscoveryFragment) owner.target).onNetworkChanged();
        }
    }
}
