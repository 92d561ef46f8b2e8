package app.backup

import app.ble.HeartRateBleManager
import app.ble.PairingState

/**
 * A step run on a heart-rate manager's main thread. Kind 2 connects the device the user picked
 * from the scan list (deviceId is its address); other kinds do nothing.
 */
class BackupJob(val manager: HeartRateBleManager, val kind: Int, val deviceId: String) : () -> Any? {
    override fun invoke(): Any? {
        if (kind != 2) return Unit
        val found = manager.scanResults[deviceId]
        if (found == null) {
            manager.publishStatus(PairingState.IDLE, "所选设备已不在扫描结果中 · 请重新搜索")
            return Unit
        }
        manager.manualPick = true
        manager.persistOnConnect = true
        manager.pendingAddress = deviceId
        manager.bondStateMachine.setTarget(deviceId)
        manager.deviceName = found.second.name
        manager.connectDevice(found.first)
        return Unit
    }
}
