/*
 * Listens to SharedPreferences for the discovery screen. Kind 0 runs the fragment's cityListener
 * on any change. Kind 1 resets route loading only for the token, user_id and client_epoch keys or
 * a null key. Any other kind resets on every change.
 */
package app.ui4;

import android.content.SharedPreferences;

/**
 * Reacts to preference changes for the discovery screen; changes to the
 * session keys reset its state.
 */
public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final int kind;
    public final DiscoveryFragment owner;

    public PreferenceChangeListener(DiscoveryFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (this.kind) {
            case 0:
                owner.cityListener.run();
                return;
            case 1: {
                DiscoveryFragment discoveryFragment = owner;
                // A null key, which Android passes when the preferences are cleared, also leads to
                // the reset.
                if (key != null && !"token".equals(key) && !"user_id".equals(key) && !"client_epoch".equals(key)) {
                    return;
                }
                discoveryFragment.dismissRouteLoading();
                discoveryFragment.cancelRouteLoad();
                // Loading is dismissed and cancelled at once, while the kind-6 DeferredTask is
                // posted to run after this callback returns.
                discoveryFragment.mainHandler.post(new DeferredTask(discoveryFragment, 6));
                return;
            }
            default: {
                DiscoveryFragment discoveryFragment = owner;
                discoveryFragment.dismissRouteLoading();
                discoveryFragment.cancelRouteLoad();
                discoveryFragment.mainHandler.post(new DeferredTask(discoveryFragment, 6));
                return;
            }
        }
    }
}
