/*
 * Serves as a one-argument callback whose mode picks the job. Mode 0 writes a byte array through a
 * RingSession and returns whether the write was accepted. Other modes complete a
 * CompletableDeferred exceptionally.
 */
package app.ble

import android.bluetooth.BluetoothGatt
import android.os.Build

// Mode 0 writes bytes to the session's write characteristic; any other mode forwards a failure.
class CharacteristicWriter(private val receiver: Any, private val mode: Int) : (Any) -> Any {
    override fun invoke(value: Any): Any {
        when (mode) {
            0 -> {
                val session = receiver as RingSession
                val bytes = value as ByteArray
                // A closed session returns false without touching the GATT.
                if (session.closed) return false
                // On Android 13+ the write returns a status code, so success means GATT_SUCCESS.
                // Older versions set the value and write type on the characteristic and return the
                // deprecated call's boolean.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    session.gatt.writeCharacteristic(session.characteristic, bytes, session.writeType) ==
                        BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        session.characteristic.value = bytes
                        session.characteristic.writeType = session.writeType
                        session.gatt.writeCharacteristic(session.characteristic)
                    }
                }
            }

            else -> {
                (receiver as kotlinx.coroutines.CompletableDeferred<*>).completeExceptionally(value as Throwable)
                return Unit
            }
        }
    }
}
