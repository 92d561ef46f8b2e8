/*
 * Builds start, update and stop command frames for heart-rate or sport mode. It tracks the one
 * pending command, its send time, timeouts and failure details through a ConnectionPhase state
 * machine. Each builder sets state, takes a number from nextSequence and records the frame with
 * trackPending. The caller polls isCommandTimeout and calls onTimeout, which moves a stop on to
 * the sensor stop or resets. hrEnabled, sportEnabled, sessionStartedAckSeen and appliedSportTarget
 * are only read or cleared in this class.
 */
package app.ble

/**
 * 运动指令控制器：构建心率/运动模式的开启与停止指令，跟踪待确认指令、超时与失败状态。
 */
class SportCommandController(
    val sportType: Int?,
    val clockSyncState: ClockState,
    val usePublicDeviceTypeSport: Boolean,
) {
    val commandTimeoutMs: Long = 4000L
    val stopRetryMs: Long = 1000L
    val deviceType: DeviceType = DeviceType.LUCKRING
    val supportsSport: Boolean = true

    var failedReason: String? = null
    var previousState: ConnectionPhase? = null
    var failedCommandId: Int? = null
    var responseStatus: Int? = null
    @JvmField var requestResetSignal: Long = 0
    /**
     * Only one command is pending at a time: trackPending overwrites it, and fail, reset and
     * clearAll drop it.
     */
    var pendingCommand: Frame? = null
    var commandSentAtMs: Long = 0
    /**
     * Lower bound used by acceptElapsedTime; reset keeps it and only clearAll clears it.
     */
    var lastSportDataTimeMs: Long? = null
    var sessionStartedAckSeen = false
    var hrEnabled = false
    var sportEnabled = false
    var pendingSportTarget: SportTarget? = null
    var appliedSportTarget: SportTarget? = null
    var configLocked = false
    var deviceInfoValidated = false
    var useDataStream = true
    var dataStreamEnabled = false
    var appAnnounced = false
    var sportRunning = false

    init {
        // Sport types other than 2, 3, 4, 5 and 7 are rejected, and public-device-type mode must
        // have no sport type.
        require(sportType == null || sportType in setOf(2, 3, 4, 5, 7))
        require(!(usePublicDeviceTypeSport && sportType != null))
    }

    @JvmField var state: ConnectionPhase = ConnectionPhase.ENDED
    var deviceId = 1
    var commandSequence: Int = 0
    var sportTarget: SportTarget = SportTarget(1, 0, 0)

    /** 停止心率超时：非 LEGACY_PUBLIC 模式且无已开启的传感器时直接结束，否则改发停止传感器指令。 */
    fun retryStopHr(now: Long): Frame? {
        if (deviceType != DeviceType.LEGACY_PUBLIC && !hrEnabled && !sportEnabled) {
            reset()
            return null
        }
        return buildStopSensorCommand(now)
    }

    /** 停止运动超时：无已开启的传感器时直接结束，否则改发停止传感器指令。 */
    fun retryStopSport(now: Long): Frame? {
        if (!hrEnabled && !sportEnabled) {
            reset()
            return null
        }
        return buildStopSensorCommand(now)
    }

    /** 检查待确认指令是否超时；停止类状态使用较短的超时。 */
    fun isCommandTimeout(now: Long): Boolean =
        pendingCommand != null && now - commandSentAtMs >=
            (if (state in setOf(ConnectionPhase.STOPPING_HR, ConnectionPhase.STOPPING_SENSOR, ConnectionPhase.STOPPING_SPORT)) stopRetryMs else commandTimeoutMs)

    fun fail(reason: String) {
        // previousState keeps the phase that failed, and failedReason replaces any earlier reason.
        previousState = state
        // This records the pending command's dataType, not its deviceId.
        failedCommandId = pendingCommand?.dataType
        pendingCommand = null
        state = ConnectionPhase.FAILED
        failedReason = reason
    }

    fun reset() {
        pendingCommand = null
        hrEnabled = false
        sportEnabled = false
        state = ConnectionPhase.ENDED
    }

    fun canStart(): Boolean {
        if (sportType == null) {
            return state == ConnectionPhase.READY
        }
        // With a sport type, a start is allowed from READY or UPDATING_SPORT, and only when the
        // applied status is 1, 3 or 5 and config is unlocked.
        if (state != ConnectionPhase.READY && state != ConnectionPhase.UPDATING_SPORT) {
            return false
        }
        // A null appliedSportTarget counts as status 0, which never allows a start.
        return (appliedSportTarget?.status ?: 0) in setOf(1, 3, 5) && !configLocked
    }

    /** 记录待确认指令（复制负载）及发送时间。 */
    fun trackPending(command: Frame, now: Long) {
        // The payload is copied so that later changes to the caller's array do not alter the
        // recorded pending frame.
        val payload = command.payload.copyOf()
        pendingCommand = Frame(payload, command.devType, command.seq, command.cmdType, command.dataType)
        commandSentAtMs = now
    }

    fun buildSportUpdate(config: SportTarget, now: Long): Frame {
        pendingSportTarget = config
        // This throws if sportType is null. Only call it when a device type is set.
        val deviceType = sportType!!
        val status = config.status
        val sequence = nextSequence()
        val id = deviceId
        // These checks run after pendingSportTarget is set and a sequence number is taken, so a
        // rejected config still leaves both changed.
        require(deviceType in setOf(2, 3, 4, 5, 7) && status in 0..5)
        val elapsed = config.elapsedSeconds
        val distance = config.distanceMeters
        require(elapsed >= 0 && distance >= 0)
        // 负载：设备类型、状态，随后是小端 4 字节的时长与距离
        val body = ByteArray(10)
        body[0] = deviceType.toByte()
        body[1] = status.toByte()
        // Example: elapsed 300 is 0x12C, which gives body[2]=0x2C, body[3]=0x01 and zeros in
        // body[4] and body[5].
        for (i in 0..<4) {
            body[2 + i] = (elapsed ushr i * 8).toByte()
            body[6 + i] = (distance ushr i * 8).toByte()
        }
        val command = Frame(body, id, sequence, 1, 130)
        trackPending(command, now)
        return command
    }

    fun onTimeout(now: Long): Frame? {
        var command: Frame? = null
        // Stop timeouts record a reason without entering FAILED. STOPPING_HR and STOPPING_SPORT
        // retry through the sensor stop, STOPPING_SENSOR gives up with reset, and every other
        // phase fails with command_timeout.
        when (state) {
            ConnectionPhase.STOPPING_HR -> {
                failedReason = "stop_hr_timeout"
                command = retryStopHr(now)
            }
            ConnectionPhase.STOPPING_SENSOR -> {
                failedReason = "stop_sensor_timeout"
                reset()
            }
            ConnectionPhase.STOPPING_SPORT -> {
                failedReason = "stop_sport_timeout"
                command = retryStopSport(now)
            }
            else -> fail("command_timeout")
        }
        return command
    }

    /** USE_PUBLIC_DEVICE_TYPE 模式下先清除上一次运动配置，否则直接发送开启指令。 */
    fun buildStartOrClear(now: Long): Frame {
        val command: Frame
        if (usePublicDeviceTypeSport) {
            state = ConnectionPhase.CLEARING_PREVIOUS_SPORT
            val sequence = nextSequence()
            // The clear frame uses the same dataType and body length as a sport update, with every
            // byte zero.
            command = Frame(ByteArray(10), deviceId, sequence, 1, 130)
            trackPending(command, now)
        } else {
            command = buildSportEnableCommand(now)
        }
        return command
    }

    fun clearAll() {
        // The signal is bumped so a change is visible. deviceId returns to 1, but commandSequence
        // keeps counting.
        requestResetSignal += 1L
        // Unlike reset, this also forgets the failure details, both targets and the elapsed-time
        // floor. After an onTimeout reset, failedReason stays set until this runs.
        pendingCommand = null
        pendingSportTarget = null
        appliedSportTarget = null
        lastSportDataTimeMs = null
        sessionStartedAckSeen = false
        hrEnabled = false
        sportEnabled = false
        deviceId = 1
        state = ConnectionPhase.ENDED
        failedReason = null
        previousState = null
        failedCommandId = null
        responseStatus = null
    }

    fun needsSportUpdate(): Boolean {
        val current = appliedSportTarget ?: return true
        // A target status of 2 or 3 that differs from the applied one needs an update even while
        // config is locked. Otherwise a lock blocks the update, and only a change in elapsed time
        // or distance counts. Example: applied status 1 with target status 2 gives true.
        if (sportTarget.status in setOf(2, 3) && current.status != sportTarget.status) {
            return true
        }
        if (configLocked) {
            return false
        }
        return !(sportTarget.elapsedSeconds == current.elapsedSeconds &&
            sportTarget.distanceMeters == current.distanceMeters)
    }

    fun buildSportEnableCommand(now: Long): Frame {
        // Without a sport type, a start enables heart rate alone with payload 1 and dataType 24;
        // otherwise a sport update with status 1 is sent.
        if (sportType == null) {
            state = ConnectionPhase.ENABLING_HR
            val sequence = nextSequence()
            val command = Frame(byteArrayOf(1), deviceId, sequence, 1, 24)
            trackPending(command, now)
            return command
        }
        state = ConnectionPhase.ENABLING_SPORT
        return buildSportUpdate(SportTarget.withStatus(sportTarget, 1), now)
    }

    fun buildStopSportCommand(now: Long): Frame? {
        val current = state
        // No stop is sent while a stop is already running, after the session has ended, or after a
        // failure that came before the start was acknowledged.
        if (current == ConnectionPhase.STOPPING_HR || current == ConnectionPhase.STOPPING_SENSOR ||
            current == ConnectionPhase.STOPPING_SPORT || current == ConnectionPhase.ENDED ||
            (current == ConnectionPhase.FAILED && !sessionStartedAckSeen)
        ) {
            return null
        }
        // The signal is bumped before the time check, so it changes even when an invalid time
        // makes this return null in FAILED.
        requestResetSignal += 1L
        if (!acceptElapsedTime(now)) {
            return null
        }
        pendingCommand = null
        // A session never acknowledged as started ends locally, without a stop frame.
        if (!sessionStartedAckSeen) {
            reset()
            return null
        }
        // deviceType is always LUCKRING here, so sportType alone chooses between a status-0 sport
        // update and the heart-rate stop with payload 0.
        if (deviceType == DeviceType.LUCKRING && sportType != null) {
            state = ConnectionPhase.STOPPING_SPORT
            return buildSportUpdate(SportTarget.withStatus(sportTarget, 0), now)
        }
        state = ConnectionPhase.STOPPING_HR
        val sequence = nextSequence()
        val command = Frame(byteArrayOf(0), deviceId, sequence, 1, 24)
        trackPending(command, now)
        return command
    }

    fun buildStopSensorCommand(now: Long): Frame {
        state = ConnectionPhase.STOPPING_SENSOR
        val command: Frame
        if (deviceType == DeviceType.LUCKRING) {
            val sequence = nextSequence()
            command = Frame(byteArrayOf(0), deviceId, sequence, 1, 109)
        } else {
            val sequence = nextSequence()
            command = Frame(byteArrayOf(0), deviceId, sequence, 1, 109)
        }
        trackPending(command, now)
        return command
    }

    fun nextSequence(): Int {
        // Returns the current value and then advances it. A call that returns 255 makes the next
        // call return 0.
        val current = commandSequence
        commandSequence = (current + 1) and 0xFF
        return current
    }

    /** 时间戳必须非负且单调不减，否则以 invalid_elapsed_time 失败。 */
    fun acceptElapsedTime(now: Long): Boolean {
        // Example: last 5000 with now 4999 fails, and so does any negative now, even before the
        // first sample. Equal times pass.
        if (now >= 0L) {
            val last = lastSportDataTimeMs
            if (last == null || now >= last) {
                lastSportDataTimeMs = now
                return true
            }
        }
        fail("invalid_elapsed_time")
        return false
    }
}
