package callback

import android.bluetooth.BluetoothDevice
import app.achievements.WeeklyDraftHolder
import app.ble.HeartRateBleManager

/** The connection attempt a system pairing belongs to; a failed pairing ends that attempt. */
class BleListener(val owner: HeartRateBleManager, val sequence: Long, val address: String, val device: BluetoothDevice) {
    fun onPairingFailed(reason: String) {
        if (owner.sessionClock.isCurrent(sequence)) {
            // The draft holder's pairing report names the reason in the manager's status.
            WeeklyDraftHolder(owner, sequence, address, device, 9).reportPairingFailure(reason)
        }
    }
}
