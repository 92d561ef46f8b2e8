package app.ble

import android.bluetooth.BluetoothGattCharacteristic
import app.listener.Action

/**
 * Handles an [android.bluetooth.BluetoothGattCallback.onCharacteristicChanged] delivery.
 * Mode 0 (characteristic-only callback, value already copied): match [CscSensorManager.cscMeasurementUuid] then [CscSensorManager.handlePacket].
 * Mode 1 (value callback): dispatch via [GattCallbackAdapter.dispatchChanged].
 */
internal class CharacteristicChangedTask(
    private val characteristic: BluetoothGattCharacteristic,
    private val manager: CscSensorManager,
    private val value: ByteArray?,
    private val mode: Int,
) : Action {
    override fun invoke() {
        when (mode) {
            0 -> {
                if (characteristic.uuid == CscSensorManager.cscMeasurementUuid) {
                    // In mode 0 the value may be null, because the copied characteristic.value can
                    // be null. It is passed on as is.
                    manager.handlePacket(value)
                }
            }
            else -> {
                // The !! is safe only because mode 1 always carries the non-null callback array.
                // Mode 1 with null throws.
                GattCallbackAdapter.dispatchChanged(characteristic, manager, value!!)
            }
        }
    }
}
