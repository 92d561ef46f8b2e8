package app.ble

class SensorStateUpdateTask(
    val owner: BleScanManager,
    val gen: Long,
    val deviceAddress: String,
    val state: SensorState,
    val device: BleSensorConnector,
    val msg: String,
) : () -> Unit {
    override fun invoke() {
        // Updates from an older scan generation are dropped. Updates for an address already in
        // skippedKeys are dropped as well.
        if (owner.scanGeneration != gen) return
        if (deviceAddress in owner.skippedKeys) return
        // This runs after the skip check, so the ERROR update itself is still reported. Later
        // updates for that address are then ignored.
        if (state == SensorState.ERROR) owner.skippedKeys.add(deviceAddress)
        owner.updateStatus(gen, deviceAddress, state.name, msg)
        if (state == SensorState.SUBSCRIBED) {
            owner.releaseAttempt(deviceAddress, gen, SensorAction(device, 4))
        }
        if (state == SensorState.ERROR) {
            owner.timeoutHandler.post(ResultTask(owner, gen, device, deviceAddress, 1))
        }
    }
}

class StateUpdateTask(
    val owner: BleScanManager,
    val gen: Long,
    val deviceAddress: String,
    val state: ConnectionState,
    val device: HeartRateBleManager,
    val msg: String,
) : () -> Unit {
    override fun invoke() {
        if (owner.scanGeneration != gen) return
        if (deviceAddress in owner.skippedKeys) return
        // 每次进入配对/连接阶段都计一次尝试
        if (state == ConnectionState.PAIRING || state == ConnectionState.CONNECTING) {
            val attempts = owner.attemptCounts
            val previous = attempts[deviceAddress]
            // A missing count starts at 0. For example, PAIRING followed by CONNECTING leaves a
            // count of 2.
            attempts[deviceAddress] = (previous ?: 0L) + 1L
            // Starting a new attempt cancels any queued retry for this address.
            owner.pendingRetries.remove(deviceAddress)
        }
        if (state == ConnectionState.ERROR) owner.skippedKeys.add(deviceAddress)
        owner.updateStatus(gen, deviceAddress, state.name, msg)
        if (state == ConnectionState.SUBSCRIBED) {
            owner.releaseAttempt(deviceAddress, gen, ConnectorAction(5, device))
        }
        if (state == ConnectionState.ERROR) {
            // The result task is posted after updateStatus, so the ERROR status is recorded first.
            owner.timeoutHandler.post(ResultTask(owner, gen, device, deviceAddress))
        }
    }
}

class SportSensorStateUpdateTask(
    val owner: BleScanManager,
    val gen: Long,
    val deviceAddress: String,
    val state: SportSensorState,
    val device: SportSensorConnector,
    val msg: String,
) : () -> Unit {
    override fun invoke() {
        if (owner.scanGeneration != gen) return
        if (deviceAddress in owner.skippedKeys) return
        if (state == SportSensorState.ERROR) owner.skippedKeys.add(deviceAddress)
        if (state == SportSensorState.FIRST_PACKET || state == SportSensorState.LIVE) {
            val sourceKey = Y3.i.H0(deviceAddress)
            val assignment = owner.sourceAssignment
            // A streamStartedAt of 0 means the stream has not started, so the device offers
            // neither source.
            val offersPrimary = device.streamStartedAt != 0L && device.hasPrimary
            val offersSecondary = device.streamStartedAt != 0L && device.hasSecondary
            // 尚未分配，或本设备是首选来源且当前分配给了别的设备时，接管该来源
            val takePrimary = offersPrimary &&
                (assignment.primary == null || (sourceKey == assignment.preferredPrimary && assignment.primary != sourceKey))
            val takeSecondary = offersSecondary &&
                (assignment.secondary == null || (sourceKey == assignment.preferredSecondary && assignment.secondary != sourceKey))
            // The assignment changes only if claimSources accepts. The assignment stores
            // sourceKey, while the owner keys store the raw deviceAddress.
            if ((takePrimary || takeSecondary) && device.claimSources(takePrimary, takeSecondary)) {
                val current = owner.sourceAssignment
                if (takePrimary) current.primary = sourceKey
                if (takeSecondary) current.secondary = sourceKey
                if (takePrimary) owner.primarySourceKey = deviceAddress
                if (takeSecondary) owner.secondarySourceKey = deviceAddress
            }
        }
        owner.updateStatus(gen, deviceAddress, state.name, msg)
        if (state == SportSensorState.SUBSCRIBED) {
            owner.releaseAttempt(deviceAddress, gen, SportSensorAction(device, 2))
        }
        if (state == SportSensorState.ERROR) {
            owner.timeoutHandler.post(ResultTask(owner, gen, device, deviceAddress, 3))
        }
    }
}
