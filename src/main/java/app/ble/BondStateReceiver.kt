/*
 * Filters system broadcasts down to bond-state changes and forwards each one, along with the
 * device it names, to a BondOrLiveTask on the owner's main thread.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BondStateReceiver(
    val owner: HeartRateBleManager,
    val timestamp: Long,
    val address: String,
    val device: BluetoothDevice,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
        // A broadcast with no device extra is dropped. Otherwise both the reported device and the
        // receiver's own device go to the task.
        val changedDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        owner.runOnMainThread(BondOrLiveTask(owner, timestamp, address, intent, changedDevice, device))
    }
}
