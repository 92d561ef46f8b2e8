package app.ble2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One queued GATT step of a trainer connection: type 0 reads the characteristic, 1 writes its CCCD
 * (descriptor, value) and 2 writes the control point (value). A required step that cannot run ends
 * the connection.
 */
public final class GattOperation {
    public final int type;
    public final BluetoothGattCharacteristic characteristic;
    public final BluetoothGattDescriptor descriptor;
    public final byte[] value;
    public final boolean required;

    public GattOperation(int type, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, byte[] value, boolean required) {
        this.type = type;
        this.characteristic = characteristic;
        this.descriptor = descriptor;
        this.value = value;
        this.required = required;
    }
}
