/*
 * Action with two variants chosen by the constructor: kind 0 handles a heart-rate characteristic
 * write result, and kind 1 pushes a live power reading into the scan manager's status. The Object
 * fields hold different types per kind and are cast back in invoke.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

import app.listener.Action;
import kotlin.Unit;

public final class SensorAction implements Action {
    /**
     * Holds the BluetoothDevice for kind 0 and the listener label string for kind 1.
     */
    public final Object device;
    /**
     * Holds the RingSession for kind 0 and the power scope text for kind 1.
     */
    public final Object extra;
    public final int kind;
    public final Object owner;
    /**
     * Holds the GATT status for kind 0 and the power in watts for kind 1.
     */
    public final int sample;
    public final long timestamp;

    public SensorAction(HeartRateBleManager heartRateBleManager, BluetoothDevice bluetoothDevice, long timestamp, int sample, RingSession ringSession) {
        this.kind = 0;
        this.owner = heartRateBleManager;
        this.device = bluetoothDevice;
        this.timestamp = timestamp;
        this.sample = sample;
        this.extra = ringSession;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        int sample = this.sample;
        Object extra = this.extra;
        Object device = this.device;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                HeartRateBleManager heartRateBleManager = (HeartRateBleManager) owner;
                // The write result reaches the session only when onAuthenticationFailure returns
                // false for this status.
                if (!heartRateBleManager.onAuthenticationFailure((BluetoothDevice) device, this.timestamp, sample)) {
                    ((RingSession) extra).onCharacteristicWrite(sample);
                }
                return Unit.INSTANCE;
            default:
                ((BleScanManager) owner).updateStatus(this.timestamp, (String) device, "LIVE", "实时 " + sample + " W · " + ((String) extra));
                return Unit.INSTANCE;
        }
    }

    public SensorAction(BleScanManager bleScanManager, long timestamp, String str, int sample, String str2) {
        this.kind = 1;
        this.owner = bleScanManager;
        this.timestamp = timestamp;
        this.device = str;
        this.sample = sample;
        this.extra = str2;
    }
}
