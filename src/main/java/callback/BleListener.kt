package callback

import android.bluetooth.BluetoothDevice
import app.ble.HeartRateBleManager

/** The connection attempt a system pairing belongs to; a failed pairing ends that attempt. */
class BleListener(val owner: HeartRateBleManager, val sequence: Long, val address: String, val device: BluetoothDevice) {
    fun onPairingFailed(reason: String) {
        if (owner.sessionClock.isCurrent(sequence)) {
            owner.failAndRetry("系统蓝牙配对未完成（stage=system_pairing，reason=$reason）", false, false)
        }
    }
}
