package app.ble

class ActionRunner(val kind: Int, val owner: HeartRateBleManager) : () -> Any? {
    override fun invoke(): Any? {
        val manager = owner
        // Kind 0 restarts a manual scan. It clears the target address and device filter and resets
        // the retry and transport state.
        when (kind) {
            0 -> {
                if (!manager.hasSelectedDevice()) {
                    manager.emitState(HeartRateState.IDLE, "心率设备已移除 · 请主动重新接入")
                } else {
                    manager.pendingAttempt = null
                    manager.reconnectEnabled = true
                    manager.manualRescan = true
                    manager.preferBle = false
                    manager.transportSwitched = false
                    manager.retryCount = 0
                    manager.deviceFilter.clear()
                    manager.targetAddress = null
                    manager.startScan()
                }
                return Unit
            }
            1 -> {
                if (!manager.hasSelectedDevice()) {
                    manager.emitState(HeartRateState.IDLE, "心率设备已移除 · 自动重连已停止")
                } else if (!manager.running) {
                    manager.pendingAttempt = null
                    manager.reconnectEnabled = true
                    manager.manualRescan = false
                    val prefs = manager.prefs
                    manager.preferBle = prefs.getString("protocol", null) == "ble"
                    manager.transportSwitched = false
                    manager.retryCount = 0
                    manager.targetAddress = prefs.getString("address", null)
                    manager.bleConfig = BleSupport.readConfig(manager.app)
                    val address = manager.targetAddress
                    if (address == null) {
                        manager.emitState(HeartRateState.IDLE, "请先在设备页选择心率设备")
                    } else {
                        manager.deviceFilter.setAddress(address)
                        manager.pendingAttempt = manager.newAttempt()
                        manager.connect()
                    }
                }
                return Unit
            }
            // Kind 2 fully resets to idle, including the retry count and the candidate list.
            2 -> {
                manager.disconnect(true)
                manager.deviceFilter.clear()
                manager.retryCount = 0
                manager.candidates.clear()
                manager.emitState(HeartRateState.IDLE, "未连接 · 训练时自动连接已选设备")
                return Unit
            }
            3 -> {
                // Kind 3 drops both the scan owner and the client before stopping. The default
                // case keeps scanClient.
                manager.scanOwner = null
                manager.scanClient = null
                manager.stopOwnedScan()
                return Unit
            }
            // This is the only kind that returns something other than Unit.
            4 -> return manager.persistPrimaryDeviceNow()
            else -> {
                manager.scanOwner = null
                manager.stopOwnedScan()
                return Unit
            }
        }
    }
}
