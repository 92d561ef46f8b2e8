/*
 * Defers a heart-rate measurement check. The timestamp and payload reach onHeartRateMeasurement
 * only when three things hold: the characteristic is the very object stored as the expected notify
 * target, its UUID is the standard measurement, and no smart ring session has been stored.
 */
package app.ble

import android.bluetooth.BluetoothGattCharacteristic
import kotlin.jvm.internal.Ref

class CharacteristicCheck(
    private val owner: HeartRateBleManager,
    private val characteristic: BluetoothGattCharacteristic,
    private val timestampMs: Long,
    private val payload: ByteArray?,
    private val expectedNotifyCharacteristic: Ref.ObjectRef<Any?>,
    private val smartRingAssembly: Ref.ObjectRef<Any?>,
) : () -> Unit {
    override fun invoke() {
        if (characteristic === expectedNotifyCharacteristic.element &&
            characteristic.uuid == HeartRateBleManager.HEART_RATE_MEASUREMENT &&
            smartRingAssembly.element == null
        ) {
            owner.onHeartRateMeasurement(timestampMs, payload)
        }
    }
}
