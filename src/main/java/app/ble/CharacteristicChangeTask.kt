/*
 * Delivers a characteristic-change event to the power connector, passing only power-measurement
 * values on to handleMeasurement.
 */
package app.ble

import app.listener.Action

internal class CharacteristicChangeTask(
    private val characteristic:android.bluetooth.BluetoothGattCharacteristic,
    private val device:CyclingPowerConnector,
    private val value:ByteArray?,
    private val kind:Int
) : Action {
    override fun invoke(): Unit {
        when (kind) {
            // Kind 0 comes from the byte-array callback, and forwardChanged applies the same UUID
            // check and copies the bytes first.
            0 -> GattCallback2.forwardChanged(
                this.characteristic,
                this.device,
                this.value
            )

            // value was already copied by the legacy change callback
            else -> {
                if (this.characteristic.uuid != CyclingPowerConnector.measurementUuid) {
                    return
                }
                this.device.handleMeasurement(this.value)
            }
        }
    }
}
