/*
 * Drives one GATT session for BleConnectionManager. Connecting starts service discovery, and
 * discovery enables notifications on CHARACTERISTIC_UUID. Each notification is decoded into a
 * speed and a bit-3 value for onPowerUpdate. Disconnecting reports false, closes the GATT and
 * clears the owner's reference.
 */
package app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile

class GattCallback(private val owner: BleConnectionManager) : BluetoothGattCallback() {
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                owner.onConnectionState?.invoke(true)
                // onServicesDiscovered can only find the characteristic after this discovery
                // completes.
                gatt.discoverServices()
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                owner.onConnectionState?.invoke(false)
                gatt.close()
                // Cleared after close so a later disconnect() call skips the closed object.
                owner.gatt = null
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // Returns silently when the service or characteristic is missing; the discovery status is
        // not checked.
        val char = gatt.getService(BleConnectionManager.SERVICE_UUID)?.getCharacteristic(BleConnectionManager.CHARACTERISTIC_UUID) ?: return
        gatt.setCharacteristicNotification(char, true)
        // Writing the descriptor makes the remote device send notifications;
        // setCharacteristicNotification alone only enables them locally.
        char.getDescriptor(BleConnectionManager.DESCRIPTOR_UUID)?.let {
            it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(it)
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, char: BluetoothGattCharacteristic) {
        if (char.uuid != BleConnectionManager.CHARACTERISTIC_UUID) return
        val value = char.value ?: return
        if (value.size < 4) return

        // Flags: uint16, little-endian
        val flags = (value[0].toInt() and 0xFF) or ((value[1].toInt() and 0xFF) shl 8)
        var offset: Int

        var speed: Double
        var incline = -1.0

        // Bit 0 clear: uint16 speed follows the flags, in 1/100ths
        if ((flags and 0x0001) == 0 && 4 <= value.size) {
            // For example, bytes 0xE8 0x03 give 1000, so 10.0.
            speed = ((value[2].toInt() and 0xFF) or ((value[3].toInt() and 0xFF) shl 8)) * 0.01
            offset = 4
        } else {
            offset = 2
            speed = -1.0
        }

        // Bit 1: 2-byte field, skipped
        if ((flags and 0x0002) != 0 && offset + 2 <= value.size) offset += 2

        // Bit 2: 3-byte field, skipped
        if ((flags and 0x0004) != 0 && offset + 3 <= value.size) offset += 3

        // Bit 3: signed 16-bit value in 1/10ths, followed by 2 more bytes
        if ((flags and 0x0008) != 0 && offset + 4 <= value.size) {
            val raw = (value[offset].toInt() and 0xFF) or ((value[offset + 1].toInt() and 0xFF) shl 8)
            // toShort restores the sign: raw 0xFFF6 gives -10, so -1.0, which the check below
            // treats as absent.
            incline = raw.toShort() * 0.1
        }

        // No callback is made when both values are negative; otherwise a negative one is sent as
        // 0.0.
        if (speed >= 0.0 || incline >= 0.0) {
            owner.onPowerUpdate?.invoke(if (speed >= 0.0) speed else 0.0, if (incline >= 0.0) incline else 0.0)
        }
    }
}
