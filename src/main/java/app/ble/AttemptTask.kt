/*
 * Starts one connection attempt of a multi-sensor search if it is still current, choosing the
 * connector class by the attempt's profile. For each profile the connector is added to one of the
 * manager's teardown lists, and an action is stored under the key in pendingActions. Status goes
 * to a RouteLoadTask and data to a per-key listener, both tagged with the generation and key.
 * Heart rate and power also store a connectGates predicate; CSC stores none. The address and name
 * come from the candidate, and connecting is always the last step.
 */
package app.ble

import app.dispatch.RouteLoadTask

/**
 * Starts the reserved connection attempt [key] of a multi-sensor search with a connector of the
 * attempt's profile. Status and data are forwarded to [manager] under [generation]; the attempt is
 * dropped if the search was reset or the key was skipped meanwhile.
 */
class AttemptTask(
    val manager: BleScanManager,
    val generation: Long,
    val session: PairingQueue,
    val key: String,
    val attempt: ConnectAttempt,
    val kind: Int,
) : Runnable {
    override fun run() {
        // Sessions are compared by identity, so a newer session object replaces this one even if
        // its contents match. Any failed check returns before anything is registered.
        if (manager.scanGeneration != generation || manager.attemptSession !== session || session.finished || key in manager.skippedKeys) return
        val address = attempt.candidate.id
        val name = attempt.candidate.name
        // An attempt whose candidate id is not in discoveredByKey is dropped the same way, before
        // any connector is created.
        val device = manager.discoveredByKey[address] ?: return
        when (attempt.profile) {
            SensorType.HEART_RATE -> {
                val connector = HeartRateBleManager(manager.appContext)
                manager.stoppableTasks.add(connector)
                manager.pendingActions[key] = ActionRunner(3, connector)
                manager.connectGates[key] = { ActionRunner(4, connector).invoke() == true }
                connector.listen(RouteLoadTask(manager, generation, key, connector, 0))
                val liveRate = IntegerResultAction(manager, generation, key)
                // Each heart-rate value goes through liveRate, which carries the generation and
                // key.
                connector.onHeartRate = { bpm -> liveRate.invoke(bpm) }
                connector.refreshSelection()
                connector.persistOnConnect = false
                connector.pendingAddress = address
                connector.deviceName = name
                connector.connectDevice(device)
            }
            SensorType.CSC -> {
                val connector = CscSensorManager(manager.appContext)
                manager.releasableTasks.add(connector)
                manager.pendingActions[key] = ResetAction(connector, 2)
                connector.listener = RouteLoadTask(manager, generation, key, connector, 0)
                connector.dataListener = CscDataListener(manager, generation, key)
                connector.persistDevice = false
                connector.address = address
                connector.deviceName = name
                connector.connect(device)
            }
            SensorType.CPS -> {
                val connector = CyclingPowerConnector(manager.appContext)
                manager.cleanupTasks.add(connector)
                manager.pendingActions[key] = TrainingTask(connector, 4)
                manager.connectGates[key] = { TrainingTask(connector, 3).invoke() == true }
                connector.listener = RouteLoadTask(manager, generation, key, connector, 0)
                connector.dataListener = CscDataListener(manager, generation, key)
                connector.saveOnLive = false
                connector.address = address
                connector.deviceName = name
                connector.connect(device)
            }
        }
    }
}
