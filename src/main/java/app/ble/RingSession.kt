/*
 * Runs one heart-rate session with a ring over a single GATT connection: it turns 20-byte
 * notifications into frames, steps a SportCommandController through its connection phases, and
 * picks new heart-rate samples to hand to the owning HeartRateBleManager. Each notification flows
 * through assemblePacket, then handleNotify, then sendCommands, which splits the outgoing frame
 * into packets for commandQueue. onCharacteristicWrite moves that queue forward one packet at a
 * time. refreshState runs after each step to report failures, apply the first-sample watchdog and
 * publish the one-time started status. release, close and disconnect wind the session down, and
 * disconnect also removes it from SessionIsolationRegistry.
 */
package app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.SystemClock
import android.text.format.DateFormat
import java.util.IdentityHashMap
import java.util.TimeZone

internal class RingSession(
    @JvmField internal val owner: HeartRateBleManager,
    internal val gatt: BluetoothGatt,
    internal val characteristic: BluetoothGattCharacteristic,
    internal val writeType: Int,
    val sessionId: Long,
    val address: String,
    val sportType: Int?,
) {
    /**
     * Fixed device type passed to K6FrameCodec.parseFrame; the controller and the assembler each
     * read their own deviceType field.
     */
    private val deviceType = DeviceType.LUCKRING
    /**
     * Holds the partly received multi-page frame and the time of the last packet, across calls to
     * assemblePacket.
     */
    private val packetAssembler = PartialFrameAssembler()
    /**
     * Controller state shared by every handler here, built once with the current clock so a
     * clock-sync frame can be sent after probing.
     */
    @JvmField internal val sessionState = run {
        // Legacy mode is used only when the owner enables it by default and no sport type was
        // requested.
        val legacyMode = owner.legacyModeDefault && sportType == null
        val now = System.currentTimeMillis()
        // Offset is converted from milliseconds to seconds, for example 28800000 ms gives 28800;
        // hour format is 1 for a 24-hour clock and 0 otherwise; the time is epoch seconds.
        val clockState = ClockState(
            TimeZone.getDefault().getOffset(now) / 1000,
            if (DateFormat.is24HourFormat(owner.appContext)) 1 else 0,
            now / 1000L,
        )
        SportCommandController(sportType, clockState, legacyMode)
    }

    /**
     * Once true, every public entry point returns early and write refuses to send.
     */
    @JvmField internal var closed = false
    /**
     * Set by release; after that isActive is false, but notifications are still handled so the
     * stop command can complete.
     */
    @JvmField internal var started = false
    /**
     * Ensures the "measurement started" status is published at most once.
     */
    private var notified = false
    /**
     * Set when the device reports an all-zero return, so later sport updates and sample handling
     * are skipped.
     */
    private var ended = false
    /**
     * Counts from the moment the sensor can start; refreshState fails the session if no sample
     * arrives within 60000 ms.
     */
    private val watchdog = ActivityWatchdog(firstSampleTimeoutMs = 60000L)
    /**
     * Epoch seconds of the last recorded sample; starting at 0 lets any positive timestamp count
     * as new.
     */
    private var lastSeenTime = 0L
    /**
     * Most recent GATT write status, kept for the owner to read.
     */
    var lastStatus: Int? = null

    /**
     * When the queue goes idle, the state is refreshed again, so the watchdog and status checks
     * also run between notifications.
     */
    @JvmField internal val commandQueue = PacketQueue(
        CharacteristicWriter(this, 0),
        onIdle = {
            if (!closed && isActive() && !ended) refreshState()
        },
    )

    /**
     * Sets write type and value on the shared characteristic just before the write, because the
     * deprecated API takes both from the characteristic object.
     */
    @Suppress("DEPRECATION", "MissingPermission")
    private fun write(data: ByteArray): Boolean {
        // Returns false after close, so no packet reaches the GATT once teardown has begun.
        if (closed) return false
        characteristic.writeType = writeType
        characteristic.value = data
        return gatt.writeCharacteristic(characteristic)
    }

    /**
     * Puts the session into wind-down: it registers the session for isolation, replaces any queued
     * commands with a stop-sensor command and schedules a poll. The started guard makes a second
     * call do nothing.
     */
    fun release() {
        if (closed || started) return
        started = true
        owner.discoveredDevices.add(this)
        val nowMs = SystemClock.elapsedRealtime()
        // Uses the same lock as disconnect, so adding and removing entries for one address cannot
        // interleave.
        synchronized(SessionIsolationRegistry) {
            require(!address.isBlank())
            require(nowMs >= 0L)
            // Sessions are keyed by identity, so two sessions for the same address never replace
            // each other.
            val sessions = SessionIsolationRegistry.sessionsByAddress.getOrPut(address) { IdentityHashMap() }
            // Keeps the first deadline if the same session is registered again. Example: nowMs
            // 5000 stores 7000.
            if (!sessions.containsKey(this)) {
                // Guard against overflow when adding the isolation window
                sessions[this] = if (nowMs > Long.MAX_VALUE - 2000L) Long.MAX_VALUE else nowMs + 2000L
            }
        }
        // Drops pending setup commands so the stop-sensor command goes out first.
        commandQueue.queue.clear()
        sendCommands(sessionState.buildStopSensorCommand(SystemClock.elapsedRealtime()))
        refreshState()
        // Polls again after the same 2000 ms as the isolation window stored above.
        owner.mainPoster.postDelayed(
            PollRunnable(this, 1),
            2000L,
        )
    }

    /**
     * Matches by reference and never after close, so callbacks from an old connection object are
     * ignored.
     */
    fun matchesGatt(value: BluetoothGatt): Boolean = !closed && gatt === value

    /**
     * True only while this session is the owner's current, unreleased and unclosed session on the
     * owner's current GATT, with selection active and the session id still current.
     */
    fun isActive(): Boolean {
        return !started && !closed &&
            owner.isSelectionActive() &&
            owner.sessionClock.isCurrent(sessionId) &&
            owner.activeSession === this &&
            owner.gatt === gatt
    }

    /**
     * Records the sport target reported by the app and, when the controller is idle and ready,
     * sends a sport update. Manual sessions (sportType null), inactive sessions and ended sessions
     * are ignored.
     */
    fun updateSport(status: Int, durationSeconds: Long, distanceMeters: Long) {
        if (!isActive() || sportType == null || ended) return
        val now = SystemClock.elapsedRealtime()
        // No update is built while the controller is stopping or failed.
        val command = if (
            sessionState.deviceType == DeviceType.LUCKRING &&
            sessionState.sportType != null &&
            sessionState.state !in setOf(
                ConnectionPhase.STOPPING_HR,
                ConnectionPhase.STOPPING_SENSOR,
                ConnectionPhase.STOPPING_SPORT,
                ConnectionPhase.FAILED,
            )
        ) {
            // Throws IllegalArgumentException for any status other than 2, 3 or 5, or for negative
            // or over-Int values, which is what makes the later toInt calls lossless.
            require(
                status in setOf(2, 3, 5) &&
                    durationSeconds in 0L..Int.MAX_VALUE.toLong() &&
                    distanceMeters in 0L..Int.MAX_VALUE.toLong()
            )
            when (status) {
                2 -> sessionState.sportRunning = true
                3 -> sessionState.sportRunning = false
            }
            // Status 5 is resolved against the known state. While running it becomes 2. When the
            // target is 2 or 3 and the applied target already has that status, it stays 5. If
            // nothing was applied, for example applied is null and the target is 3, the result is
            // 3. Otherwise it stays 5.
            val resolvedStatus = if (status == 5) {
                if (sessionState.sportRunning) {
                    2
                } else if (sessionState.sportTarget.status in setOf(2, 3)) {
                    val applied = sessionState.appliedSportTarget
                    if (applied != null && applied.status == sessionState.sportTarget.status) {
                        5
                    } else {
                        sessionState.sportTarget.status
                    }
                } else {
                    5
                }
            } else {
                status
            }
            // The target is stored even when no command goes out now, so a later acknowledgement
            // (ordinals 8 and 9 in handleNotify) can send it.
            sessionState.sportTarget = SportTarget(resolvedStatus, durationSeconds.toInt(), distanceMeters.toInt())
            // A sport update is sent only when no command is waiting for an acknowledgement, a
            // change is needed and the controller accepts the current elapsed time.
            if (
                sessionState.state == ConnectionPhase.READY &&
                sessionState.pendingCommand == null &&
                sessionState.needsSportUpdate() &&
                sessionState.acceptElapsedTime(now)
            ) {
                sessionState.state = ConnectionPhase.UPDATING_SPORT
                sessionState.buildSportUpdate(sessionState.sportTarget, now)
            } else {
                null
            }
        } else {
            null
        }
        sendCommands(command)
        // Live mode is turned off whenever the controller reports it can no longer start.
        if (!sessionState.canStart()) {
            owner.setLiveMode(false)
        }
        refreshState()
    }

    /**
     * Stops local activity only: it halts and empties the queue, clears controller and assembler
     * state and removes the session from discoveredDevices. The GATT connection and the isolation
     * registry entry are handled by disconnect.
     */
    fun close() {
        if (closed) return
        closed = true
        commandQueue.running = false
        commandQueue.draining = false
        commandQueue.queue.clear()
        sessionState.clearAll()
        packetAssembler.pending = null
        packetAssembler.lastPacketMs = null
        owner.discoveredDevices.remove(this)
    }

    fun disconnect() {
        if (closed) return
        // Closing first sets closed, so any callback arriving during teardown is ignored.
        close()
        // Exceptions from disconnect and close are swallowed so that the registry cleanup below
        // still runs.
        try {
            gatt.disconnect()
        } catch (_: Exception) {
        }
        try {
            gatt.close()
        } catch (_: Exception) {
        }
        synchronized(SessionIsolationRegistry) {
            val sessions = SessionIsolationRegistry.sessionsByAddress[address]
            if (sessions != null) {
                sessions.remove(this)
                // An empty per-address map is removed so the registry does not keep addresses with
                // no sessions.
                if (sessions.isEmpty()) {
                    SessionIsolationRegistry.sessionsByAddress.remove(address)
                }
            }
        }
    }

    /**
     * Handles one notification: it assembles a frame, acknowledges device requests, advances the
     * controller, then handles an end-of-measurement signal or records the newest unseen
     * heart-rate sample. A released session still reaches the controller step, but stops at the
     * isActive check before sample handling.
     */
    fun onNotify(data: ByteArray?) {
        if (closed || (!started && !isActive()) || data == null) return
        val now = SystemClock.elapsedRealtime()
        val assemblyResult = assemblePacket(data = data, nowMs = now)
        val frame = assemblyResult.frame
        if (frame == null) {
            // An incomplete frame with no error is a normal middle page; only real errors are
            // reported, and only for the active session.
            if (assemblyResult.error != null && isActive()) {
                owner.publishStatus(
                    if (owner.liveMode) {
                        PairingState.LIVE
                    } else {
                        PairingState.SUBSCRIBED
                    },
                    "Smart Ring 数据格式不匹配（stage=${sessionState.state}，reason=${assemblyResult.error}），等待合法回应",
                )
            }
            return
        }
        val response = K6FrameCodec.parseFrame(
            data = frame,
            nowEpochSeconds = System.currentTimeMillis() / 1000L,
            deviceType = deviceType,
        )
        // An all-zero return discards queued commands before the acknowledgement and controller
        // reply are added below.
        if (response.returnAllZero && isActive() && !ended) {
            commandQueue.queue.clear()
        }
        // Acknowledge device-initiated requests right away
        val transferControl = if (frame.cmdType == 1 && K6FrameCodec.isValidFrame(frame)) {
            K6FrameCodec.encodeFrame(
                Frame(byteArrayOf(1), frame.devType, frame.seq, 4, frame.dataType),
            ).single()
        } else {
            null
        }
        if (transferControl != null) {
            commandQueue.enqueue(transferControl, SystemClock.elapsedRealtime(), true)
        }
        val commands = handleNotify(frame, SystemClock.elapsedRealtime())

        sendCommands(commands)
        refreshState()
        // Sample handling applies only to the active session that has not ended.
        if (!isActive() || ended) return
        // The first all-zero return ends the measurement: the stop-sensor command is sent, live
        // mode is turned off and a stale status is published. The ended flag keeps this from
        // happening again.
        if (response.returnAllZero) {
            ended = true
            sendCommands(sessionState.buildStopSensorCommand(SystemClock.elapsedRealtime()))
            owner.setLiveMode(false)
            owner.publishStatus(
                PairingState.STALE,
                "Smart Ring 本次测量已结束 · 请重连重新测量",
            )
            return
        }
        if (!sessionState.canStart()) return
        val sample = if (
            sessionState.canStart() &&
            lastSeenTime >= 0L &&
            response.parseError == null &&
            !response.returnAllZero
        ) {
            // The newest general sample strictly later than lastSeenTime.
            val newest = response.samples
                .filter { it.epochSeconds > lastSeenTime }
                .maxByOrNull { it.epochSeconds }
            // For sport types 2, 3, 4, 5 and 7, workout samples of the same sport are also
            // considered.
            val sameSportHeartRate =
                if (sportType in setOf(2, 3, 4, 5, 7)) {
                    response.workoutSamples
                        .filter { sportType != null && it.sportType == sportType && it.epochSeconds > lastSeenTime }
                        .maxByOrNull { it.epochSeconds }
                } else {
                    null
                }
            // The workout sample wins only if it is strictly newer. Example: general at 100 and
            // workout at 105 gives the workout reading; a tie at 100 keeps the general sample.
            if (sameSportHeartRate != null && (newest == null || newest.epochSeconds < sameSportHeartRate.epochSeconds)) {
                HeartSample(sameSportHeartRate.bpm, sameSportHeartRate.epochSeconds)
            } else {
                newest
            }
        } else {
            null
        }
        // The extra check keeps timestamps strictly increasing, so a repeated or older sample is
        // never recorded twice.
        val newSample = sample?.takeIf { it.epochSeconds > lastSeenTime }
        if (newSample != null) {
            lastSeenTime = newSample.epochSeconds
            // The owner receives the time in milliseconds.
            owner.recordSample(
                newSample.bpm,
                sessionId,
                newSample.epochSeconds * 1000L,
            )
        } else if (
            response.parseError != null &&
            !owner.liveMode &&
            frame.dataType in listOf(7, 17)
        ) {
            // A stale status is published only when no new sample was found, the response had a
            // parse error, live mode is off and the data type is 7 or 17.
            owner.publishStatus(
                PairingState.STALE,
                "Smart Ring 测量无效或设备时间过期 · 请用原厂应用同步时间并确认佩戴",
            )
        }
    }

    /**
     * Joins 20-byte packets into one frame. Page 0 is a head holding the header and up to 10
     * payload bytes, and each later page carries up to 19 bytes after its page byte. It returns a
     * frame, an error, or neither while waiting for more pages.
     */
    private fun assemblePacket(data: ByteArray, nowMs: Long): AssemblyResult {
        if (nowMs >= 0L) {
            val lastPacketMs = packetAssembler.lastPacketMs
            // Time running backwards, or a negative time, falls through to the INVALID_TIME reset
            // at the end.
            if (lastPacketMs == null || nowMs >= lastPacketMs) {
                packetAssembler.lastPacketMs = nowMs
                if (data.size != 20) {
                    packetAssembler.pending = null
                    return AssemblyResult(error = FrameError.PACKET_LENGTH)
                }
                val stale = packetAssembler.pending
                // A partial frame older than pageTimeoutMs is dropped. A new head packet may still
                // start a fresh frame, but a continuation page is rejected as EXPIRED.
                if (stale != null && nowMs - stale.startedAtMs >= packetAssembler.pageTimeoutMs) {
                    packetAssembler.pending = null
                    if ((data[0].toInt() and 0xff) != 0) {
                        return AssemblyResult(error = FrameError.EXPIRED)
                    }
                }
                val page = data[0].toInt() and 0xff
                if (page == 0) {
                    packetAssembler.pending = null
                    // For this device type only the low nibble is the frame type, for example 0x21
                    // gives 1.
                    val frameType = if (packetAssembler.deviceType == DeviceType.LUCKRING) {
                        data[4].toInt() and 0xf
                    } else {
                        data[4].toInt() and 0xff
                    }
                    if (frameType !in 1..4) {
                        return AssemblyResult(error = FrameError.HEADER)
                    }
                    if (data[6].toInt() != 0 || data[7].toInt() != 0) {
                        return AssemblyResult(error = FrameError.CRC_UNSUPPORTED)
                    }
                    // The length is little-endian, for example bytes 0x2C 0x01 give 300.
                    val length = (data[8].toInt() and 0xff) or ((data[9].toInt() and 0xff) shl 8)
                    if (length > 2048) {
                        return AssemblyResult(error = FrameError.PAYLOAD_LIMIT)
                    }
                    val pageCount = data[2].toInt() and 0xff
                    // The head packet carries 10 payload bytes, every following page 19
                    if (pageCount != (if (length <= 10) 0 else (length + 8) / 19)) {
                        return AssemblyResult(error = FrameError.PAGE_COUNT)
                    }
                    // A frame of type 4 must carry exactly one payload byte, the status checked in
                    // handleNotify.
                    if (frameType == 4 && length != 1) {
                        return AssemblyResult(error = FrameError.HEADER)
                    }
                    val payload = ByteArray(length)
                    val firstChunk = minOf(10, length)
                    data.copyInto(payload, 0, 10, firstChunk + 10)
                    // A frame with no extra pages is complete at once and is never stored as
                    // pending.
                    if (pageCount == 0) {
                        return AssemblyResult(
                            frame = Frame(
                                payload,
                                data[1].toInt() and 0xff,
                                data[3].toInt() and 0xff,
                                frameType,
                                data[5].toInt() and 0xff,
                            ),
                        )
                    }
                    // Stores the header fields, expected page count, payload buffer, start time
                    // and bytes filled so far, so later pages can continue the frame.
                    packetAssembler.pending = PartialFrame(
                        data[1].toInt() and 0xff,
                        data[3].toInt() and 0xff,
                        frameType,
                        data[5].toInt() and 0xff,
                        pageCount,
                        payload,
                        nowMs,
                        firstChunk,
                    )
                    return AssemblyResult()
                }
                val pending = packetAssembler.pending
                    ?: return AssemblyResult(error = FrameError.NO_HEAD)
                // A page out of order discards the whole partial frame rather than leaving a gap.
                if (page != pending.nextPage) {
                    packetAssembler.pending = null
                    return AssemblyResult(error = FrameError.PAGE_ORDER)
                }
                val payload = pending.body
                // The last page copies only what remains. Example: a 30-byte payload with 29
                // filled copies 1 byte.
                val chunk = minOf(19, payload.size - pending.filled)
                data.copyInto(payload, pending.filled, 1, chunk + 1)
                pending.filled += chunk
                // After the increment, the frame is complete once nextPage goes past the expected
                // page count.
                if (++pending.nextPage <= pending.pages) {
                    return AssemblyResult()
                }
                packetAssembler.pending = null
                return AssemblyResult(
                    frame = Frame(payload, pending.devType, pending.seq, pending.cmdType, pending.dataType),
                )
            }
        }
        // Reached only for a negative time or a time earlier than the last packet; both assembler
        // fields are cleared so the next packet starts fresh.
        packetAssembler.pending = null
        packetAssembler.lastPacketMs = null
        return AssemblyResult(error = FrameError.INVALID_TIME)
    }

    /**
     * Advances the controller from one assembled frame and returns the next command frame to send,
     * or null. Every command built here is registered with trackPending, so the next
     * acknowledgement is matched against it.
     */
    private fun handleNotify(frame: Frame, nowMs: Long): Frame? {
        val phase = sessionState.state
        if (phase == ConnectionPhase.ENDED || phase == ConnectionPhase.FAILED) return null
        if (!sessionState.acceptElapsedTime(nowMs)) return null
        // A timed-out command is handled before the frame, and the frame itself is not processed.
        if (sessionState.isCommandTimeout(nowMs)) {
            return sessionState.onTimeout(nowMs)
        }
        val pending = sessionState.pendingCommand ?: return null
        val deviceId = frame.devType
        val dataType = frame.dataType
        // While probing, only a device-info frame (cmdType 1 or 2, dataType 2) is accepted, and
        // invalid info fails the session.
        if (sessionState.state == ConnectionPhase.PROBING) {
            if ((frame.cmdType != 1 && frame.cmdType != 2) || dataType != 2) return null
            val type = sessionState.deviceType
            if (!K6FrameCodec.parseFrame(data = frame, nowEpochSeconds = 0L, deviceType = type).deviceInfoReceived) {
                sessionState.fail("invalid_device_info")
                return null
            }
            sessionState.deviceId = deviceId
            sessionState.deviceInfoValidated = true
            // For this ring type, clock sync (104) comes next if a clock state exists, otherwise
            // app pairing (120). Other types go straight to sensor enable (109).
            if (type == DeviceType.LUCKRING) {
                val clock = sessionState.clockSyncState
                if (clock != null) {
                    sessionState.state = ConnectionPhase.SYNCING_CLOCK
                    val seq = sessionState.nextSequence()
                    val target = sessionState.deviceId
                    val epochSeconds = clock.epochSeconds
                    // Epoch seconds must fit in an unsigned 32-bit value, and the offset must be
                    // within ±18 hours.
                    require(epochSeconds in 1L until 4294967296L)
                    val offset = clock.timezoneOffsetSeconds
                    val hourFormat = clock.format
                    require(offset in -64800..64800 && hourFormat in 0..3)
                    // Little-endian epoch seconds, then little-endian timezone offset, then hour format
                    val payload = ByteArray(9)
                    // Example: an offset of 28800 (0x7080) is written as 0x80 0x70 0x00 0x00. A
                    // negative offset is written as its two's-complement bytes.
                    for (index in 0 until 4) {
                        val shift = index * 8
                        payload[index] = (epochSeconds ushr shift).toByte()
                        payload[index + 4] = (offset ushr shift).toByte()
                    }
                    payload[8] = hourFormat.toByte()
                    return Frame(payload, target, seq, 1, 104).also { sessionState.trackPending(it, nowMs) }
                }
                sessionState.state = ConnectionPhase.PAIRING_APP
                val seq = sessionState.nextSequence()
                return Frame(byteArrayOf(1, 0), sessionState.deviceId, seq, 1, 120)
                    .also { sessionState.trackPending(it, nowMs) }
            }
            sessionState.state = ConnectionPhase.ENABLING_SENSOR
            val seq = sessionState.nextSequence()
            return Frame(byteArrayOf(1), sessionState.deviceId, seq, 1, 109)
                .also { sessionState.trackPending(it, nowMs) }
        }
        val payload = frame.payload
        // Only an acknowledgement (cmdType 4) with one status byte that matches the pending
        // command's seq, devType and dataType counts as a reply; anything else is ignored.
        if (
            frame.cmdType != 4 ||
            frame.seq != pending.seq ||
            deviceId != pending.devType ||
            dataType != pending.dataType ||
            payload.size != 1
        ) {
            return null
        }
        // Acceptance needs a status of 1, a pending command of cmdType 1 and both frames valid. A
        // matching acknowledgement that fails any of these is handled as a rejection below.
        if (
            K6FrameCodec.isValidFrame(pending) &&
            K6FrameCodec.isValidFrame(frame) &&
            pending.cmdType == 1 &&
            (payload[0].toInt() and 0xff) == 1
        ) {
            // Branches follow the declaration order of ConnectionPhase
            return when (sessionState.state.ordinal) {
                1 -> {
                    if (sessionState.useDataStream) {
                        sessionState.state = ConnectionPhase.ENABLING_DATA_STREAM
                        sessionState.dataStreamEnabled = true
                        val seq = sessionState.nextSequence()
                        Frame(byteArrayOf(1), sessionState.deviceId, seq, 1, 109)
                            .also { sessionState.trackPending(it, nowMs) }
                    } else {
                        sessionState.buildStartOrClear(nowMs)
                    }
                }
                2 -> {
                    sessionState.state = ConnectionPhase.PAIRING_APP
                    val seq = sessionState.nextSequence()
                    Frame(byteArrayOf(1, 0), sessionState.deviceId, seq, 1, 120)
                        .also { sessionState.trackPending(it, nowMs) }
                }
                3 -> {
                    sessionState.appAnnounced = true
                    sessionState.state = ConnectionPhase.ANNOUNCING_APP
                    val seq = sessionState.nextSequence()
                    Frame(byteArrayOf(1), sessionState.deviceId, seq, 1, 213)
                        .also { sessionState.trackPending(it, nowMs) }
                }
                4 -> sessionState.buildStartOrClear(nowMs)
                5 -> sessionState.buildStartOrClear(nowMs)
                6 -> {
                    sessionState.state = ConnectionPhase.ENABLING_HR
                    val seq = sessionState.nextSequence()
                    Frame(byteArrayOf(1), sessionState.deviceId, seq, 1, 24)
                        .also { sessionState.trackPending(it, nowMs) }
                }
                7 -> {
                    sessionState.pendingCommand = null
                    sessionState.state = ConnectionPhase.READY
                    null
                }
                // The confirmed target becomes the applied one. If it was status 3 and the current
                // target is still 3, the target becomes 5, so needsSportUpdate can compare it with
                // what is applied.
                8, 9 -> {
                    val confirmed = sessionState.pendingSportTarget
                    sessionState.appliedSportTarget = confirmed
                    sessionState.pendingSportTarget = null
                    if (confirmed != null && confirmed.status == 3) {
                        val target = sessionState.sportTarget
                        if (target.status == 3) {
                            sessionState.sportTarget = SportTarget.withStatus(target, 5)
                        }
                    }
                    sessionState.pendingCommand = null
                    sessionState.state = ConnectionPhase.READY
                    if (sessionState.needsSportUpdate()) {
                        sessionState.state = ConnectionPhase.UPDATING_SPORT
                        sessionState.buildSportUpdate(sessionState.sportTarget, nowMs)
                    } else {
                        null
                    }
                }
                11 -> sessionState.retryStopHr(nowMs)
                12 -> {
                    sessionState.reset()
                    null
                }
                13 -> sessionState.retryStopSport(nowMs)
                else -> null
            }
        }
        // From here the acknowledgement counts as a rejection. Its status is kept for the failure
        // message, and the three stopping ordinals retry or reset instead of failing.
        sessionState.responseStatus = payload[0].toInt() and 0xff
        return when (sessionState.state.ordinal) {
            11 -> {
                sessionState.failedReason = "stop_hr_rejected"
                sessionState.retryStopHr(nowMs)
            }
            12 -> {
                sessionState.failedReason = "stop_sensor_rejected"
                sessionState.reset()
                null
            }
            13 -> {
                sessionState.failedReason = "stop_sport_rejected"
                sessionState.retryStopSport(nowMs)
            }
            else -> {
                sessionState.fail("command_rejected")
                null
            }
        }
    }

    /**
     * Reacts to the current controller state. A released session disconnects once the controller
     * has ended or failed. An active session either reports a failure through the owner or applies
     * the first-sample watchdog and publishes the one-time started status.
     */
    fun refreshState() {
        if (closed) return
        if (started) {
            if (sessionState.state == ConnectionPhase.ENDED || sessionState.state == ConnectionPhase.FAILED) {
                disconnect()
            }
            return
        }
        if (!isActive()) return
        if (sessionState.state == ConnectionPhase.FAILED) {
            // The failed command's data type picks a readable operation name, the same ids used by
            // the frames built in handleNotify.
            val operation =
                when (sessionState.failedCommandId) {
                    2 -> "设备信息info2"
                    104 -> "同步时钟104"
                    120 -> "应用初始化120"
                    109 -> {
                        if (sessionState.deviceType == DeviceType.LUCKRING) "数据流109" else "传感器109"
                    }
                    213 -> "应用前台通知213"
                    24 -> "手动心率24"
                    130 -> {
                        if (
                            sessionState.previousState ==
                            ConnectionPhase.CLEARING_PREVIOUS_SPORT
                        ) {
                            "清理既存运动模式130"
                        } else {
                            "运动心率130"
                        }
                    }
                    else -> "控制命令"
                }
            val detail =
                "stage=${sessionState.previousState}，" +
                    "dataType=${sessionState.failedCommandId}，reason=${sessionState.failedReason}" +
                    sessionState.responseStatus?.let { "，responseStatus=$it" }.orEmpty()
            // The owner handles the failure with this message; the meaning of its two flags is not
            // shown here.
            owner.failAndRetry("Smart Ring $operation 失败（$detail） · 请重新搜索", false, true)
            return
        }
        val nowMs = SystemClock.elapsedRealtime()
        val sensorActive = sessionState.canStart()
        val hasSample = owner.lastSampleTime != 0L
        require(nowMs >= 0L)
        // Once the owner has any sample, the watchdog stops timing for good.
        if (hasSample) {
            watchdog.hasReceivedData = true
        }
        if (!watchdog.hasReceivedData) {
            // While the sensor cannot start, the timer is cleared, so the 60000 ms count starts
            // again from the next moment it can.
            if (!sensorActive) {
                watchdog.lastActivityMs = null
            } else {
                val waitingSince = watchdog.lastActivityMs
                if (waitingSince == null) {
                    watchdog.lastActivityMs = nowMs
                } else if (nowMs - waitingSince >= watchdog.firstSampleTimeoutMs) {
                    if (started) {
                        disconnect()
                        return
                    }
                    if (isActive()) {
                        owner.failAndRetry(
                            "Smart Ring 未返回有效心率（stage=first_sample，timeout=60000ms）· " +
                                "请确认佩戴、设备时间和协议版本",
                            false,
                            true,
                        )
                        return
                    }
                    disconnect()
                    return
                }
            }
        }
        // Published on the first refresh that finds the controller able to start, with separate
        // text for manual and sport sessions.
        if (sessionState.canStart() && !notified) {
            notified = true
            owner.publishStatus(
                PairingState.SUBSCRIBED,
                if (sportType == null) {
                    "Smart Ring 手动测量已启动 · 请保持佩戴，等待有效心率" +
                        "（最长 60 秒）；" +
                        "持续运动需训练模式验证"
                } else {
                    "Smart Ring 运动模式已确认 · 等待有效心率" +
                        "（最长 60 秒）"
                },
            )
        }
    }

    /**
     * Moves commandQueue forward only when it was waiting on a write. Status 0 means success and
     * sends the next packet; any other status stops the queue.
     */
    fun onCharacteristicWrite(status: Int) {
        if (closed) return
        lastStatus = status
        val success = status == 0
        val nowMs = SystemClock.elapsedRealtime()
        if (commandQueue.running && commandQueue.draining) {
            // Cleared before drain, so a second callback for the same write does nothing.
            commandQueue.draining = false
            if (!success) {
                commandQueue.stop()
            } else {
                commandQueue.drain(nowMs)
            }
        }
    }

    /**
     * A frame may encode to several packets. Each is queued in order with its own timestamp, and
     * null frames or a closed session queue nothing.
     */
    fun sendCommands(value: Frame?) {
        if (value != null && !closed) {
            for (packet in K6FrameCodec.encodeFrame(value)) {
                val nowMs = SystemClock.elapsedRealtime()
                commandQueue.enqueue(packet, nowMs, false)
            }
        }
    }

}
