/*
 * Handles base-map messages on a Handler. Message 0 marks the map for auto-fit and shows an
 * offline-cache label when there is neither an offline map id nor a network. Message 1 shows a
 * load-failure label, but only while online. Every message is reported handled, including those
 * that arrive after the screen is gone.
 */
package app.ui4;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.example.relay_apk.ui.widget.RouteMapView;

/**
 * Applies base-map load messages while the discovery screen is still valid.
 */
public final class OfflineMapMessageHandler implements Handler.Callback {
    public final DiscoveryFragment discoveryFragmentOwner;

    public OfflineMapMessageHandler(DiscoveryFragment discoveryFragmentOwner) {
        this.discoveryFragmentOwner = discoveryFragmentOwner;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        DiscoveryFragment f = discoveryFragmentOwner;
        if (!f.isActiveSession()) {
            return true;
        }
        if (f.mapView == null) {
            return true;
        }
        ConnectivityManager connectivityManager = f.connectivityManager;
        // Online means any active network exists; whether it reaches the internet is not checked.
        boolean online = connectivityManager != null && connectivityManager.getActiveNetwork() != null;
        if (msg.what == 0) {
            f.autoFitPending = true;
            RouteMapView mapView = f.mapView;
            mapView.ensureMapView();
            f.setLocationLabel(mapView.offlineMapId == null && !online ? "当前离线 · 使用缓存底图" : "");
        } else if (msg.what == 1 && online) {
            // autoFitPending, set by an earlier message 0, selects the partial-failure text over
            // the full-failure text.
            f.setLocationLabel(f.autoFitPending ? "部分底图暂不可用" : "底图未能加载");
        }
        return true;
    }
}
