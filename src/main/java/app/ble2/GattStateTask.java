/*
 * Runs one of two posted actions chosen by kind: 0 handles a GATT connection state change for the
 * trainer client, and 1 publishes an export state to the view model. Each constructor fixes its
 * own kind, and both branches act only while stamp still matches the current connection generation
 * or export request.
 */
package app.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import app.video.ExportState;
import app.video.MapExportViewModel;

/**
 * Posted task whose {@code kind} selects a GATT connection state change or an export state update.
 */
public final class GattStateTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final long stamp;
    public final int status;
    public final int code;

    public GattStateTask(GattCallback owner, BluetoothGatt gatt, long generation, int status, int newState) {
        this.kind = 0;
        this.owner = owner;
        this.payload = gatt;
        this.stamp = generation;
        this.status = status;
        this.code = newState;
    }

    /**
     * For exports, status holds the state, code the progress and payload the reason.
     */
    public GattStateTask(MapExportViewModel owner, long requestId, int state, int progress, String reason) {
        this.kind = 1;
        this.owner = owner;
        this.stamp = requestId;
        this.status = state;
        this.code = progress;
        this.payload = reason;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                {
                    TrainerGattClient client = ((GattCallback) owner).connection;
                    BluetoothGatt gatt = (BluetoothGatt) payload;
                    long generation = stamp;
                    if (!TrainerGattClient.isCurrent(client, gatt, generation)) {
                        // A stale connection's handle is closed here, and a RuntimeException from
                        // close is ignored.
                        try { gatt.close(); } catch (RuntimeException ignored) {}
                    } else {
                        int status = this.status;
                        int newState = this.code;
                        // Any non-success status counts as a disconnect, even when newState is
                        // connected, and the reason carries the status, for example
                        // gatt_disconnected_8.
                        if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                            client.disconnect("DISCONNECTED", "gatt_disconnected_" + status);
                        } else if (newState == BluetoothProfile.STATE_CONNECTED && !client.servicesReady) {
                            // servicesReady is set before discovery starts, so a repeated
                            // connected callback does not start discovery again.
                            client.servicesReady = true;
                            client.state = "DISCOVERING";
                            client.publishState();
                            // If discovery cannot even be started, the client disconnects with an
                            // error instead of waiting.
                            if (!gatt.discoverServices()) {
                                client.disconnect("ERROR", "service_discovery_not_started");
                            }
                        }
                    }
                }
                break;
            default:
                {
                    long requestId = stamp;
                    MapExportViewModel viewModel = (MapExportViewModel) owner;
                    if (viewModel.isCurrentRequest(requestId)) {
                        viewModel.state.setValue(new ExportState(status, code, (String) payload));
                    }
                }
                break;
        }
    }
}
