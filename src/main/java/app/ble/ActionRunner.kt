/*
 * Runs one heart-rate manager command, picked by kind, when invoked as a no-argument function.
 * Kinds 0 and 1 first call refreshSelection and, if it returns false, only publish an idle status.
 * Otherwise kind 0 clears the target and starts a long scan, and kind 1 reconnects to the address
 * stored in prefs. Kind 2 disconnects and clears scan state, kind 3 and any unlisted kind detach
 * listeners before disconnecting, and kind 4 returns persistPrimarySelection's result instead of
 * Unit.
 */
package app.ble

class ActionRunner(val kind: Int, val owner: HeartRateBleManager) : () -> Any? {
    override fun invoke(): Any? {
        val manager = owner
        when (kind) {
            0 -> {
                if (!manager.refreshSelection()) {
                    manager.publishStatus(PairingState.IDLE, "心率设备已移除 · 请主动重新接入")
                } else {
                    manager.deviceAddress = null
                    manager.persistOnConnect = true
                    manager.longScanMode = true
                    manager.broadcastMode = false
                    manager.manualPick = false
                    manager.reconnectAttempts = 0
                    manager.bondStateMachine.reset()
                    manager.pendingAddress = null
                    manager.startScan2()
                }
                return Unit
            }
            1 -> {
                if (!manager.refreshSelection()) {
                    manager.publishStatus(PairingState.IDLE, "心率设备已移除 · 自动重连已停止")
                } else if (!manager.connecting) {
                    manager.deviceAddress = null
                    manager.persistOnConnect = true
                    manager.longScanMode = false
                    val prefs = manager.prefs
                    manager.broadcastMode = prefs.getString("protocol", null) == "ble"
                    manager.manualPick = false
                    manager.reconnectAttempts = 0
                    manager.pendingAddress = prefs.getString("address", null)
                    manager.deviceName = SensorUtil.getHrsName(manager.appContext)
                    val address = manager.pendingAddress
                    if (address == null) {
                        manager.publishStatus(PairingState.IDLE, "请先在设备页选择心率设备")
                    } else {
                        manager.bondStateMachine.setTarget(address)
                        // When the stored protocol is "ble", deviceAddress stays null, but the
                        // bond state machine is still given the saved address.
                        manager.deviceAddress = if (manager.broadcastMode) null else address
                        manager.connectSavedDevice()
                    }
                }
                return Unit
            }
            2 -> {
                manager.disconnect(true)
                manager.bondStateMachine.reset()
                manager.reconnectAttempts = 0
                manager.scanResults.clear()
                manager.publishStatus(PairingState.IDLE, "未连接 · 训练时自动连接已选设备")
                return Unit
            }
            3 -> {
                // Kind 3 also drops bondHelper; the else branch below keeps it and only clears the
                // listener.
                manager.statusListener = null
                manager.bondHelper = null
                manager.disconnect(true)
                return Unit
            }
            4 -> return manager.persistPrimarySelection()
            else -> {
                manager.statusListener = null
                manager.disconnect(true)
                return Unit
            }
        }
    }
}
