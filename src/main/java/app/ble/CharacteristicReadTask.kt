/*
 * Delivers a characteristic-read result to the connector's handleCharacteristicRead with the gatt,
 * characteristic UUID, bytes and status, for any characteristic.
 */
package app.ble

import app.listener.Action

internal class CharacteristicReadTask(
    private val device:CyclingPowerConnector,
    private val gatt:android.bluetooth.BluetoothGatt,
    private val characteristic:android.bluetooth.BluetoothGattCharacteristic,
    private val value:ByteArray?,
    private val status:Int,
    private val kind:Int
) : Action {
    override fun invoke(): Unit {
        // The kind numbering is the reverse of CharacteristicChangeTask: here 0 is the legacy
        // callback, and other kinds go through forwardRead, which copies the bytes.
        when (kind) {
            // 0: value was already copied by the legacy read callback
            0 -> {
                this.device.handleCharacteristicRead(
                    this.gatt,
                    this.characteristic.uuid,
                    this.value,
                    this.status
                )
            }

            else -> GattCallback2.forwardRead(
                this.device,
                this.gatt,
                this.characteristic,
                this.value,
                this.status
            )
        }
    }
}
