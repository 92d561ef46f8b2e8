/*
 * Routes one characteristic notification. If it matches the pending connection state, the ring
 * session gets the value; otherwise a CharacteristicCheck is gated through the callback queue for
 * this gatt.
 */
package app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import app.listener.Action
import kotlin.jvm.internal.Ref

class CharacteristicNotifyAction(
    private val connRef: Ref.ObjectRef<Any?>,
    private val characteristic: BluetoothGattCharacteristic,
    private val charRef: Ref.ObjectRef<Any?>,
    private val uuidRef: Ref.ObjectRef<Any?>,
    private val value: ByteArray?,
    private val queue: BleGattCallback,
    private val gatt: BluetoothGatt,
    private val deviceManager: HeartRateBleManager,
    private val timestamp: Long,
    private val mode: Int,
) : Action {
    override fun invoke() {
        // A match needs a non-null connection object, the exact characteristic instance held in
        // charRef (reference identity, not equality) and the uuid held in uuidRef.
        val noMatch = connRef.element == null ||
            characteristic !== charRef.element ||
            characteristic.uuid != uuidRef.element

        if (noMatch) {
            val task: () -> Unit =
                if (mode == 0) {
                    CharacteristicCheck(deviceManager, characteristic, timestamp, value, charRef, connRef)
                } else {
                    CharacteristicCheck(deviceManager, characteristic, timestamp, value, charRef, connRef)
                }
            // The check goes through the gatt-specific gate, not straight to the manager.
            queue.dispatchDeviceGattGate(gatt, task)
        } else {
            (connRef.element as RingSession?)
                ?.takeIf { it.matchesGatt(gatt) }
                ?.onNotify(value)
        }
    }
}
