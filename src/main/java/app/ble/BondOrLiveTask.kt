/*
 * BondOrLiveTask feeds a bond-state broadcast into the manager's bond state machine while the
 * broadcast is still relevant, and LiveStatusTask reports a LIVE status built from a label and a
 * detail.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.SystemClock

class BondOrLiveTask(
    val connector: HeartRateBleManager,
    val gen: Long,
    val deviceKey: String?,
    private val intent: Intent,
    private val dev: BluetoothDevice,
    device: BluetoothDevice,
) : () -> Unit {
    override fun invoke() {
        // Stale broadcasts stop here: no active selection, a newer session generation, or a bond
        // machine that now targets another device.
        if (!connector.isSelectionActive()) return
        if (!connector.sessionClock.isCurrent(gen)) return
        if (connector.bondStateMachine.targetId != deviceKey) return
        val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
        try {
            // The event counts only when the intent's state still matches the device's current
            // bond state. A missing extra gives -1, which no bond state equals, and the address
            // match keeps deviceKey!! non-null.
            if (dev.address == deviceKey && dev.bondState == state) {
                connector.applyBondDecision(
                    connector.bondStateMachine.handleEvent(
                        state,
                        gen,
                        SystemClock.elapsedRealtime(),
                        deviceKey!!,
                    ),
                    gen,
                )
            }
        } catch (_: SecurityException) {
            // Reading the device's address or bond state can throw SecurityException once the
            // permission is revoked, and that case ends in failAndRetry with both flags false.
            connector.failAndRetry(
                "\u84dd\u7259\u914d\u5bf9\u6743\u9650\u5df2\u64a4\u56de\uff08stage=system_pairing\uff09",
                false,
                false,
            )
        }
    }
}

class LiveStatusTask(
    val owner: BleScanManager,
    val gen: Long,
    val deviceAddress: String,
    val label: String,
    val detail: String,
) : () -> Unit {
    override fun invoke() {
        val message = "$label \u00b7 $detail"
        owner.updateStatus(gen, deviceAddress, "LIVE", message)
    }
}
