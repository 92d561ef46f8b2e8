/*
 * Runs one CyclingPowerConnector action picked by kind. It returns Unit except for kind 3, which
 * returns saveSelection's result. Unknown kinds clear only listener before resetOnMain.
 */
package app.ble

class TrainingTask(private val session: CyclingPowerConnector, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            // Kind 0 disconnects, zeroes retries and clears discovered devices before reporting
            // IDLE.
            0 -> {
                session.disconnect()
                session.retryCount = 0
                session.discoveredDevices.clear()
                session.emitState(ConnectionState.IDLE, "未连接 · 训练时连接已选功率计")
            }
            1 -> {
                session.saveOnLive = true
                session.retryCount = 0
                session.address = session.prefs.getString("address", null)
                session.deviceName = SensorUtil.getCpsName(session.appContext)
                // Without a saved address no scan starts; the IDLE message asks the user to pick a
                // power meter on the device page first.
                if (session.address == null) {
                    session.emitState(ConnectionState.IDLE, "先在设备页选择骑行功率计")
                } else {
                    session.startScan()
                }
            }
            2 -> {
                session.listener = null
                session.dataListener = null
                session.resetOnMain()
            }
            3 -> return session.saveSelection()
            else -> {
                session.listener = null
                session.resetOnMain()
            }
        }
        return Unit
    }
}
