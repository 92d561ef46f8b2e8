package app.net;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.ui4.DiscoveryFragment;
import app.ui4.RefreshTask;
import app.ui4.TaggedRunnable;

/**
 * Follows the default network for the route tab (kind 1). Every change is handed to the
 * DiscoveryFragment in target on its main handler: a new or changed network through RefreshTask, a
 * lost one through TaggedRunnable 13.
 */
public final class PanelRef extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Object target;

    public PanelRef(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAvailable(Network network) {
        post(new RefreshTask(this, 0));
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        post(new RefreshTask(this, 1));
    }

    @Override
    public void onLost(Network network) {
        post(new TaggedRunnable(target, 13, network));
    }

    private void post(Runnable task) {
        ((DiscoveryFragment) target).mainHandler.post(task);
    }
}
