package app.jaldaren.session;

import app.ble.ViewUpdateTask;
import com.garmin.android.connectiq.ConnectIQ;

/**
 * SDK lifecycle of the manager: once ready, the known watches are listed on the main thread for the
 * settings sequence of that moment; an error allows a later retry.
 */
public final class BluetoothAction implements ConnectIQ.ConnectIQListener {
    public final JaldaRenManager host;

    public BluetoothAction(JaldaRenManager host) {
        this.host = host;
    }

    @Override
    public void onSdkReady() {
        synchronized (host) {
            host.ready = true;
            host.initializing = false;
        }
        host.needsRetry = false;
        host.handler.post(new ViewUpdateTask(this, host.settings.sequence, 1));
    }

    @Override
    public void onInitializeError(ConnectIQ.IQSdkErrorStatus status) {
        synchronized (host) {
            host.initializing = false;
        }
    }

    @Override
    public void onSdkShutDown() {
        synchronized (host) {
            host.ready = false;
            host.initializing = false;
        }
    }
}
