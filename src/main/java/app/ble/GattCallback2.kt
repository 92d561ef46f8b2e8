/*
 * Receives GATT callbacks for a CyclingPowerConnector and turns each into an Action task. Dispatch
 * wraps that task in a BleCallbackTask carrying the connection timestamp and posts it through
 * runOnMain. Both the legacy and the byte-array forms of the change and read callbacks are
 * overridden. Across these four routes the value bytes are copied exactly once: in the legacy
 * callback itself, or in forwardChanged or forwardRead for the byte-array form. The companion
 * methods are the shared tails that those tasks call.
 */
package app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import app.listener.Action

class GattCallback2(
    private val device:CyclingPowerConnector,
    private val connectedAt:Long
) : BluetoothGattCallback() {
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // The legacy form reads the bytes off the characteristic object, so they are copied here
        // at callback time rather than when the task runs.
        val value = characteristic.value?.copyOf()
        this.dispatch(gatt, CharacteristicChangeTask(characteristic, this.device, value, 1))
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        val readBytes = characteristic.value?.copyOf()
        this.dispatch(gatt, CharacteristicReadTask(this.device, gatt, characteristic, readBytes, status, 0))
    }

    /**
     * The byte-array form passes value uncopied, and forwardChanged copies it when the task runs.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        this.dispatch(
            gatt,
            CharacteristicChangeTask(
                characteristic,
                this.device,
                value,
                0
            )
        )
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ): Unit {
        this.dispatch(
            gatt,
            CharacteristicReadTask(
                this.device,
                gatt,
                characteristic,
                value,
                status,
                1
            )
        )
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt,status:Int,newState:Int) {
        this.dispatch(gatt, GattConnectionTask(status, newState, this.device, gatt, 0))
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // The connection timestamp goes to DescriptorWriteTask, which hands it on to the timeout
        // task it schedules.
        this.dispatch(gatt, DescriptorWriteTask(descriptor, status, this.device, this.connectedAt, 0))
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        this.dispatch(gatt, ReadFeatureTask(gatt, status, this.device, 0))
    }

    // Hands the callback work over to the connector's thread, tagged with this connection's timestamp
    private fun dispatch(gatt: BluetoothGatt, action: Action) {
        this.device.runOnMain(BleCallbackTask(this.device, this.connectedAt, gatt, action, 2))
    }

    companion object {
        fun forwardChanged(
            characteristic: BluetoothGattCharacteristic,
            device: CyclingPowerConnector,
            value: ByteArray?
        ) {
            // Only power-measurement notifications reach the connector, and other characteristics
            // are dropped.
            if (characteristic.uuid != CyclingPowerConnector.measurementUuid) {
                return
            }
            device.handleMeasurement(value?.copyOf())
        }

        fun forwardRead(
            device: CyclingPowerConnector,
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray?,
            status: Int
        ) {
            val characteristicUuid = characteristic.uuid
            // Unlike forwardChanged, reads pass through for every characteristic, and the
            // connector receives only the UUID, not the characteristic object.
            device.handleCharacteristicRead(gatt, characteristicUuid, value?.copyOf(), status)
        }
    }
}
