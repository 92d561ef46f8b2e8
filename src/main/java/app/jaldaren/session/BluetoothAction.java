package app.jaldaren.session;

import com.garmin.android.connectiq.ConnectIQ;

/** SDK lifecycle of the manager: once ready, the known watches are listed; an error allows a later retry. */
public final class BluetoothAction implements ConnectIQ.ConnectIQListener {
    public final JaldaRenManager manager;

    public BluetoothAction(JaldaRenManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSdkReady() {
        synchronized (manager) {
            manager.ready = true;
            manager.initializing = false;
        }
        manager.needsRetry = false;
        manager.refreshDevices();
    }

    @Override
    public void onInitializeError(ConnectIQ.IQSdkErrorStatus status) {
        synchronized (manager) {
            manager.initializing = false;
        }
    }

    @Override
    public void onSdkShutDown() {
        synchronized (manager) {
            manager.ready = false;
            manager.initializing = false;
        }
    }
}
