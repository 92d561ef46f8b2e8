/*
 * Turns GATT callbacks, which arrive off the main thread, into Action objects and posts each one
 * to CscSensorManager's main thread inside a BleCallbackTask that carries this adapter's
 * timestamp. Values are captured before posting. The single-argument callbacks copy
 * characteristic.value. The companion helpers filter by CSC UUID and copy the bytes again before
 * the manager sees them.
 */
package app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import app.listener.Action

internal class GattCallbackAdapter(private val manager: CscSensorManager, private val timestamp: Long) : BluetoothGattCallback() {
    /**
     * Every override funnels through here, so no handler logic runs on the callback thread itself.
     */
    private fun post(gatt: BluetoothGatt, action: Action) = manager.runOnMainThread(BleCallbackTask(manager, this.timestamp, gatt, action, 4))

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        post(gatt, GattConnectionTask(status, newState, manager, gatt, 1))
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        post(gatt, ReadFeatureTask(gatt, status, manager, 1))
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Copy now, because the characteristic's shared value field can change before the posted
        // task runs; a null value stays null.
        val v = characteristic.value?.copyOf()
        post(gatt, CharacteristicAction(manager, characteristic, gatt, v, status, 1))
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        post(gatt, DescriptorWriteTask(descriptor, status, manager, timestamp, 1))
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val v = characteristic.value?.copyOf()
        post(gatt, CharacteristicChangedTask(characteristic, manager, v, 0))
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        post(gatt, CharacteristicChangedTask(characteristic, manager, value, 1))
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        post(gatt, CharacteristicAction(manager, characteristic, gatt, value, status, 0))
    }

    companion object {
        /**
         * Only CSC measurement packets reach handlePacket; other UUIDs are dropped silently, and
         * the copy detaches the manager from the platform's array.
         */
        internal fun dispatchChanged(characteristic: BluetoothGattCharacteristic, manager: CscSensorManager, bytes: ByteArray) {
            if (characteristic.uuid == CscSensorManager.cscMeasurementUuid) {
                manager.handlePacket(bytes.copyOf())
            }
        }

        internal fun dispatchRead(
            characteristic: BluetoothGattCharacteristic,
            manager: CscSensorManager,
            gatt: BluetoothGatt,
            bytes: ByteArray,
            status: Int,
        ) {
            // Reads of any other characteristic are ignored, so verifyFeatureAndSubscribe only
            // ever sees the CSC feature value with its read status.
            if (characteristic.uuid == CscSensorManager.cscFeatureUuid) {
                manager.verifyFeatureAndSubscribe(gatt, bytes.copyOf(), status)
            }
        }
    }
}
