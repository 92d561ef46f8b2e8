/*
 * Defers a characteristic callback for a CscSensorManager. Mode 0 hands a read value and its
 * status to GattCallbackAdapter.dispatchRead. Any other mode acts only on the CSC feature
 * characteristic, passing its bytes to verifyFeatureAndSubscribe.
 */
package app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

internal class CharacteristicAction(
    private val owner: CscSensorManager,
    private val characteristic: BluetoothGattCharacteristic,
    private val gatt: BluetoothGatt,
    private val value: ByteArray?,
    private val status: Int,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                // Mode 0 requires a non-null value, because the !! throws otherwise.
                GattCallbackAdapter.dispatchRead(
                    characteristic = characteristic,
                    manager = owner,
                    gatt = gatt,
                    bytes = value!!,
                    status = status,
                )
            }

            else -> {
                if (characteristic.uuid == CscSensorManager.cscFeatureUuid) {
                    owner.verifyFeatureAndSubscribe(gatt = gatt, packet = value, status = status)
                }
            }
        }
    }
}
