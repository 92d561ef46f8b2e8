/*
 * Three main-thread tasks apply one connection-state change from three kinds of sensor manager to
 * the scan manager. Each drops the update when the scan generation has moved on or the address is
 * already in skippedKeys. On ERROR it adds the address to skippedKeys, then reports the status and
 * posts ResultTask. On SUBSCRIBED it hands the attempt back through releaseAttempt with its own
 * action. The heart-rate task also counts attempts, and the speed/cadence task can claim the
 * primary and secondary sources.
 */
package app.ble

class SensorStateUpdateTask(
    val owner: BleScanManager,
    val gen: Long,
    val deviceAddress: String,
    val state: ConnectionState,
    val device: CyclingPowerConnector,
    val msg: String,
) : () -> Unit {
    override fun invoke() {
        if (owner.scanGeneration != gen) return
        if (deviceAddress in owner.skippedKeys) return
        // The key is marked before updateStatus, so this ERROR is still reported while any later
        // update for the address stops at the check above.
        if (state == ConnectionState.ERROR) owner.skippedKeys.add(deviceAddress)
        owner.updateStatus(gen, deviceAddress, state.name, msg)
        if (state == ConnectionState.SUBSCRIBED) {
            owner.releaseAttempt(deviceAddress, gen, TrainingTask(device, 4))
        }
        if (state == ConnectionState.ERROR) {
            owner.timeoutHandler.post(ResultTask(owner, gen, device, deviceAddress, 1))
        }
    }
}

class StateUpdateTask(
    val owner: BleScanManager,
    val gen: Long,
    val deviceAddress: String,
    val state: PairingState,
    val device: HeartRateBleManager,
    val msg: String,
) : () -> Unit {
    override fun invoke() {
        if (owner.scanGeneration != gen) return
        if (deviceAddress in owner.skippedKeys) return
        // 每次进入配对/连接阶段都计一次尝试
        if (state == PairingState.PAIRING || state == PairingState.CONNECTING) {
            // Each PAIRING or CONNECTING entry adds one to the count for this address, starting
            // from 0 when absent, and clears the address from heartRateAttempted.
            val attempts = owner.accumulatedMs
            val previous = attempts[deviceAddress]
            attempts[deviceAddress] = (previous ?: 0L) + 1L
            owner.heartRateAttempted.remove(deviceAddress)
        }
        if (state == PairingState.ERROR) owner.skippedKeys.add(deviceAddress)
        owner.updateStatus(gen, deviceAddress, state.name, msg)
        if (state == PairingState.SUBSCRIBED) {
            owner.releaseAttempt(deviceAddress, gen, ActionRunner(5, device))
        }
        if (state == PairingState.ERROR) {
            owner.timeoutHandler.post(ResultTask(owner, gen, device, deviceAddress))
        }
    }
}

class SportSensorStateUpdateTask(
    val owner: BleScanManager,
    val gen: Long,
    val deviceAddress: String,
    val state: CscConnectionState,
    val device: CscSensorManager,
    val msg: String,
) : () -> Unit {
    override fun invoke() {
        if (owner.scanGeneration != gen) return
        if (deviceAddress in owner.skippedKeys) return
        if (state == CscConnectionState.ERROR) owner.skippedKeys.add(deviceAddress)
        if (state == CscConnectionState.FIRST_PACKET || state == CscConnectionState.LIVE) {
            // The source key is the text before the first '|', or the whole address when there is
            // none; for example "A|B" gives "A".
            val sourceKey = deviceAddress.substringBefore("|")
            val assignment = owner.selection
            // A firstPacketTime of 0 means nothing has been received yet, so the device offers
            // neither source.
            val offersPrimary = device.firstPacketTime != 0L && device.hasWheel
            val offersSecondary = device.firstPacketTime != 0L && device.hasCadence
            // 尚未分配，或本设备是首选来源且当前分配给了别的设备时，接管该来源
            val takePrimary = offersPrimary &&
                (assignment.primary == null || (sourceKey == assignment.preferredPrimary && assignment.primary != sourceKey))
            val takeSecondary = offersSecondary &&
                (assignment.secondary == null || (sourceKey == assignment.preferredSecondary && assignment.secondary != sourceKey))
            // The selection changes only when saveLastDevices returns true, and that call is
            // skipped when nothing would be taken. The selection stores the source key, while
            // wheelSpeedKey and cadenceKey store the full address.
            if ((takePrimary || takeSecondary) && device.saveLastDevices(takePrimary, takeSecondary)) {
                val current = owner.selection
                if (takePrimary) current.primary = sourceKey
                if (takeSecondary) current.secondary = sourceKey
                if (takePrimary) owner.wheelSpeedKey = deviceAddress
                if (takeSecondary) owner.cadenceKey = deviceAddress
            }
        }
        owner.updateStatus(gen, deviceAddress, state.name, msg)
        if (state == CscConnectionState.SUBSCRIBED) {
            owner.releaseAttempt(deviceAddress, gen, ResetAction(device, 2))
        }
        if (state == CscConnectionState.ERROR) {
            owner.timeoutHandler.post(ResultTask(owner, gen, device, deviceAddress, 3))
        }
    }
}
