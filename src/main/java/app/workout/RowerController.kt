/*
 * Runs one indoor training machine session, a cycle trainer or a rower, over a TrainerGattClient:
 * it checks control requests, queues start and pause actions, and reports status as JSON.
 * openSession binds the controller to a device and machine kind and records a session token and
 * client epoch. Public entry points then pass through isSessionFor, which resets everything when
 * the device check fails or that identity changes. Commands go out only when the DeviceSnapshot in
 * state shows a bonded link with nothing pending; until then start or pause waits in pendingAction
 * for flushPendingAction. getStatusJson turns the snapshot into flags, live readings and ranges,
 * and can add rower telemetry and localized text.
 */
package app.workout

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.backup.OwnerPreferences
import app.ble2.ControlTask
import app.ble2.DeviceCommandTask
import app.ble2.DeviceSnapshot
import app.ble2.TrainerGattClient
import app.i18n.LanguageText
import app.intercom.CallbackDispatcher
import app.session.SessionManager
import app.task.BackgroundTask
import listeners.ButtonClickListener
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

class RowerController(
    @JvmField val context: Context,
    @JvmField val deviceCheck: (String) -> Boolean,
    @JvmField val bridge: Any?,
    @JvmField val settings: Any?,
) {
    companion object {
        /**
         * True only when every input is finite, step is positive, v lies in min..max and v sits on
         * the step grid, within 1e-4 of a step. Example: min 10, step 0.5, v 12.5 gives 2.5 / 0.5
         * = 5.0, which is exactly 5 steps, so true. v 12.3 gives 4.6, which is 0.4 off the nearest
         * step, so false.
         */
        internal fun isOnStep(
            v: Double,
            min: Double,
            max: Double,
            step: Double,
        ): Boolean = v.isFinite() &&
            min.isFinite() &&
            max.isFinite() &&
            step.isFinite() &&
            step > 0 &&
            v >= min &&
            v <= max &&
            abs((v - min) / step - kotlin.math.round((v - min) / step)) < 1.0e-4

        /**
         * Yields value only if the reading is valid and value lies in 0..max; a null value, an
         * invalid reading or an out-of-range value becomes JSONObject.NULL. For example, a
         * resistance of 300 with max 255 becomes null.
         */
        private fun intOrNullIfOutOfRange(
            valid: Boolean,
            value: Int?,
            max: Int,
        ): Any = value?.takeIf { valid && it in 0..max } ?: JSONObject.NULL

        /**
         * Same as the integer form, but it also rejects NaN and infinities before the range test.
         */
        private fun doubleOrNullIfOutOfRange(
            valid: Boolean,
            value: Double?,
            min: Double,
            max: Double,
        ): Any = value?.takeIf { valid && it.isFinite() && it in min..max } ?: JSONObject.NULL

        /**
         * Builds the rower telemetry object; a null snapshot always yields status "disconnected"
         * with every numeric field null.
         */
        private fun buildRowerTelemetry(
            t: DeviceSnapshot?,
            now: Long,
        ): JSONObject {
            val sample = t?.lastSample
            // The timestamp counts only on a connected, ready snapshot and only when it is
            // non-negative and not later than now, so a sample stamped in the future is treated as
            // unobserved.
            val observed =
                sample
                    ?.timestamp
                    ?.takeIf { t != null && t.connected && t.ready && it >= 0 && it <= now }
            val age = observed?.let { now - it }
            val status =
                when {
                    // Status order matters: disconnected first, then "none" when there is no ready
                    // subscription or no usable timestamp, and only then an age test.
                    t == null || !t.connected -> "disconnected"
                    !t.ready || sample == null || age == null -> "none"
                    // Example: now 20000 and timestamp 16000 give age 4000, so "fresh"; timestamp
                    // 14000 gives age 6000, so "stale".
                    age < 5_000L -> "fresh"
                    else -> "stale"
                }
            // Only fresh telemetry lets numeric fields through; stale telemetry still reports its
            // observed time and age but no values.
            val valid = status == "fresh"
            val protocol = sample?.protocol
            // Any protocol id other than the two recognized ones, or a missing protocol, falls
            // back to "ftms_standard".
            val profile =
                protocol
                    ?.protocolId
                    ?.takeIf { it == "ftms_standard" || it == "ks_wmx_ultra_u16_resistance_20260823" }
                    ?: "ftms_standard"
            // The warning is non-empty only for the second recognized profile combined with that
            // exact compatibility note; otherwise it is an empty string, never null.
            val warning =
                protocol
                    ?.protocolNote
                    ?.takeIf { profile == "ks_wmx_ultra_u16_resistance_20260823" && it == "KS_WMX_U16_RESISTANCE_COMPAT" }
                    .orEmpty()
            return JSONObject()
                .put("source", "rower_ftms")
                .put("status", status)
                .put("observedAtElapsedMs", observed ?: JSONObject.NULL)
                .put("ageMs", age ?: JSONObject.NULL)
                .put("deviceStrokeCount", intOrNullIfOutOfRange(valid, sample?.strokeRate, 65535))
                .put("deviceElapsedSeconds", intOrNullIfOutOfRange(valid, sample?.cadenceExtra, 65535))
                .put("resistanceRaw", intOrNullIfOutOfRange(valid, sample?.resistance?.toInt(), 255))
                .put(
                    "averageStrokeRateSpm",
                    doubleOrNullIfOutOfRange(valid, protocol?.low, 0.0, 127.5),
                ).put(
                    "averagePaceSecondsPer500m",
                    doubleOrNullIfOutOfRange(valid, protocol?.high, 0.0, 65535.0),
                ).put(
                    "averagePowerWatts",
                    doubleOrNullIfOutOfRange(valid, protocol?.mid, -32768.0, 32767.0),
                ).put(
                    "totalEnergyKcal",
                    intOrNullIfOutOfRange(valid, protocol?.minValue, 65534),
                ).put(
                    "energyPerHourKcal",
                    intOrNullIfOutOfRange(valid, protocol?.maxValue, 65534),
                ).put(
                    "energyPerMinuteKcal",
                    intOrNullIfOutOfRange(valid, protocol?.stepValue, 254),
                ).put(
                    "metabolicEquivalent",
                    doubleOrNullIfOutOfRange(valid, protocol?.scale, 0.0, 25.5),
                ).put(
                    "remainingSeconds",
                    intOrNullIfOutOfRange(valid, protocol?.offset, 65535),
                ).put("profile", profile)
                .put("warning", warning)
        }
    }

    /**
     * Bumped by openSession and by every reset, so the seq handed to a new CallbackDispatcher and
     * the measurementGeneration143 value differ between sessions.
     */
    @JvmField var sessionSeq = 0L
    /**
     * Client epoch captured when the session was bound; compared by resetIfIdentityChanged.
     */
    @JvmField var environmentKey: String? = null

    /**
     * Volatile because awaitConnection polls it from a coroutine while other code replaces it.
     */
    @Volatile
    @JvmField var state: DeviceSnapshot? = null
    /**
     * Set once a start or pause was requested through sendStartCommand; cleared by disconnect and
     * reset.
     */
    @JvmField var commandSent = false
    @JvmField var awaitingConnect = false
    /**
     * Queued "start" or "pause" waiting for an idle, bonded link; applyControl refuses all control
     * while it is set.
     */
    @JvmField var pendingAction: String? = null
    @JvmField var pauseRequested = false
    @JvmField var session: TrainerGattClient? = null
    @JvmField var waitingForData = false
    /**
     * Reported as automaticControlStatus: "manual", "waiting_data" or "disconnected".
     */
    @JvmField var automaticControlStatus = "manual"
    @JvmField var lastStartElapsedMs = -15000L

    // 1 = cycle trainer, 2 = rower
    @JvmField var machineKind = 1
    /**
     * Device the controller is bound to; null means unbound, so isSessionFor fails for every
     * device.
     */
    @JvmField var expectedDevice: String? = null
    /**
     * Session token captured at bind time; a different current token makes resetIfIdentityChanged
     * tear the session down.
     */
    @JvmField var bluetoothSnapshot: String? = null
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Validates a control request against the current snapshot and, if accepted, posts the
     * matching task to the session's main thread; returns true only when a task was posted.
     */
    fun applyControl(
        expected: String,
        command: String,
        value: Double,
    ): Boolean {
        if (!isSessionFor(expected) || !value.isFinite()) return false
        val current = state ?: return false
        val channel = current.sessionInfo
        // A non-null rssi or pending commands count as a busy link, the same test shown as
        // "pending" in the status JSON.
        if (!current.bonded ||
            current.rssi != null ||
            current.hasPendingCommands ||
            pendingAction != null ||
            channel == null
        ) {
            return false
        }
        when (command) {
            "grade" -> {
                // Grade is only for cycle trainers with the advanced flag, in 0..10, the range
                // getStatusJson advertises.
                if (machineKind != 1 ||
                    !channel.hasAdvancedFlag() ||
                    value !in 0.0..10.0
                ) {
                    return false
                }
                session?.runOnMainThread(DeviceCommandTask(session!!, value, 0))
            }

            "resistance" -> {
                val range = current.primaryMetrics ?: return false
                // Bit 4 of lastEventTime marks resistance support; getStatusJson uses the same bit
                // for canResistance.
                if ((channel.lastEventTime and 4L) == 0L ||
                    !isOnStep(value, range.min, range.max, range.step)
                ) {
                    return false
                }
                session?.runOnMainThread(DeviceCommandTask(session!!, value, 1))
            }

            "power" -> {
                val range = current.secondaryMetrics ?: return false
                // Power must be a whole number of watts on the step grid and at most 1500; for
                // example 150.5 fails because 150.5 % 1.0 is 0.5.
                if (!channel.hasCrankRevolutionData() ||
                    value % 1.0 != 0.0 ||
                    !isOnStep(value, range.min, range.max, range.step) ||
                    value > 1500.0
                ) {
                    return false
                }
                session?.runOnMainThread(ButtonClickListener(session!!, value.toInt(), 2))
            }

            else -> return false
        }
        return true
    }

    /**
     * Binds or reuses a session, records the start or pause intent, optionally asks the client to
     * connect to the stored address, then tries to send the action right away.
     */
    fun sendStartCommand(
        kind: Int,
        expected: String,
        preferKnown: Boolean,
        pause: Boolean,
    ) {
        val target = openSession(kind, expected) ?: return
        commandSent = true
        pauseRequested = pause
        pendingAction = if (pause) "pause" else "start"
        // The stored address is read only when the snapshot is not yet ready; its preference scope
        // follows machineKind, which openSession has just set to kind.
        if (preferKnown &&
            state?.ready != true
        ) {
            OwnerPreferences
                .getScopedPreferences(context, if (machineKind == 2) "fpsr_indoor_rower" else "fpsr_indoor_trainer")
                .getString("address", null)
                ?.let { target.runOnMainThread(BackgroundTask(target, 8, it)) }
        }
        // If the link is not yet bonded and idle, the action stays in pendingAction for a later
        // flushPendingAction, for example from complete.
        flushPendingAction()
    }

    /**
     * Sends the queued action at most once: it is cleared before posting, so repeated calls do not
     * resend it. Unknown action strings are dropped.
     */
    fun flushPendingAction() {
        val snapshot = state ?: return
        if (!snapshot.bonded || snapshot.rssi != null || snapshot.hasPendingCommands) return
        val action = pendingAction ?: return
        pendingAction = null
        when (action) {
            "start" -> session?.runOnMainThread(ControlTask(session!!, 1))
            "pause" -> session?.runOnMainThread(ControlTask(session!!, 3))
            "stop" -> session?.runOnMainThread(ControlTask(session!!, 4))
        }
    }

    /**
     * Returns null when the device check fails. A different device or kind resets the controller
     * and rebinds it; an existing session for the same binding is returned as is.
     */
    fun openSession(
        kind: Int,
        device: String,
    ): TrainerGattClient? {
        if (!deviceCheck.invoke(device)) return null
        // Runs first so that a stale identity is cleared before the comparison below.
        resetIfIdentityChanged()
        if (expectedDevice != device || machineKind != kind) {
            reset()
            expectedDevice = device
            machineKind = kind
            val owner = SessionManager(context)
            bluetoothSnapshot = owner.getToken()
            environmentKey = owner.getClientEpoch()
        }
        session?.let { return it }
        sessionSeq += 1
        val seq = sessionSeq
        val client =
            TrainerGattClient(
                context,
                CallbackDispatcher(this, seq, device, 15),
                kind,
            )
        session = client
        // The client's snapshot becomes the first state, so status and flush logic work before any
        // callback arrives.
        state = client.snapshot
        return client
    }

    /**
     * Checks identity freshness first, so a changed token or epoch makes this false even for the
     * bound device.
     */
    fun isSessionFor(device: String): Boolean {
        resetIfIdentityChanged()
        return expectedDevice == device && deviceCheck.invoke(device)
    }

    /**
     * Returns true when it reset: the bound device no longer passes the check, or the session
     * token or client epoch has changed since binding. Returns false when unbound.
     */
    fun resetIfIdentityChanged(): Boolean {
        val device = expectedDevice ?: return false
        val owner = SessionManager(context)
        if (deviceCheck.invoke(device) &&
            bluetoothSnapshot == owner.getToken() &&
            environmentKey == owner.getClientEpoch()
        ) {
            return false
        }
        reset()
        return true
    }

    /** Whether the live companion voice is wanted during the indoor session. */
    @JvmField var voiceRequested = true

    fun setVoiceRequested(
        expected: String,
        value: Boolean,
    ): Boolean {
        if (!isSessionFor(expected)) return false
        voiceRequested = value
        return true
    }

    /**
     * Also sets automaticControlStatus so getStatusJson reflects the waiting state.
     */
    fun setWaitingForData(
        expected: String,
        value: Boolean,
    ): Boolean {
        if (!isSessionFor(expected)) return false
        waitingForData = value
        automaticControlStatus = if (value) "waiting_data" else "manual"
        return true
    }

    /**
     * Clears queued work before posting task code 5, so a later flush cannot send a stale start or
     * pause.
     */
    fun disconnect(expected: String): Boolean {
        if (!isSessionFor(expected)) return false
        pendingAction = null
        commandSent = false
        waitingForData = false
        automaticControlStatus = "disconnected"
        session?.runOnMainThread(ControlTask(session!!, 5))
        awaitingConnect = false
        return true
    }

    /**
     * Polls every 50 ms for up to 12 s while the link is connected and streaming but still has a
     * queued action, a non-null rssi or pending commands; it then resets regardless of the
     * outcome.
     */
    suspend fun awaitConnection() {
        val deadline = SystemClock.elapsedRealtime() + 12000L
        while (state?.let { it.connected && it.streaming } == true &&
            (
                pendingAction != null ||
                    state?.rssi != null ||
                    state?.hasPendingCommands == true
            ) &&
            SystemClock.elapsedRealtime() < deadline
        ) {
            delay(50L)
        }
        reset()
    }

    /** Ends the machine session without keeping what it recorded (its owner changed meanwhile). */
    fun discard() = reset()

    /** Ends the machine session normally: a pending command is sent first. */
    fun complete() {
        // Gives a queued start or pause one chance to go out before the session is torn down.
        flushPendingAction()
        reset()
    }

    /**
     * Clears all per-session state and forgets the binding; the old client is closed only after
     * the fields are cleared, so nothing reads a closing session.
     */
    fun reset() {
        sessionSeq += 1
        pendingAction = null
        commandSent = false
        awaitingConnect = false
        pauseRequested = false
        waitingForData = false
        automaticControlStatus = "manual"
        lastStartElapsedMs = -15000L
        val old = session
        session = null
        state = null
        expectedDevice = null
        bluetoothSnapshot = null
        environmentKey = null
        old?.close()
    }

    /**
     * Returns idle JSON when the caller's device or kind does not match the binding or no snapshot
     * exists; otherwise it returns full status, with rower telemetry only for kind 2.
     */
    fun getStatusJson(
        kind: Int,
        expected: String,
    ): JSONObject {
        // Kind 2 still gets a telemetry object here, always with status "disconnected".
        if (!isSessionFor(expected) || machineKind != kind) {
            var result = JSONObject().put("phase", "idle").put("message", "点击搜索骑行台")
            if (kind == 2) {
                result =
                    result.put(
                        "rowerTelemetry",
                        buildRowerTelemetry(null, SystemClock.elapsedRealtime()),
                    )
            }
            putPresentation("idle", kind, "", result)
            return result
        }
        val snapshot =
            state ?: run {
                val result = JSONObject().put("phase", "idle")
                if (kind == 2) {
                    result.put(
                        "rowerTelemetry",
                        buildRowerTelemetry(null, SystemClock.elapsedRealtime()),
                    )
                }
                putPresentation("idle", kind, "", result)
                return result
            }
        val sample = snapshot.lastSample
        val nowElapsed = SystemClock.elapsedRealtime()
        val ageMs = sample?.let { nowElapsed - it.timestamp }
        // Live uses the same 0..4999 ms window as the "fresh" telemetry status; an age of exactly
        // 5000 ms is not live.
        val live = snapshot.connected && snapshot.ready && ageMs != null && ageMs in 0L..4999L
        val result =
            JSONObject()
                .put(
                    "phase",
                    if (snapshot.ready) {
                        "ready"
                    } else {
                        // Lowercasing with Locale.ROOT keeps the phase text independent of the
                        // device locale.
                        snapshot.phase
                            .lowercase(Locale.ROOT)
                    },
                ).put(
                    "machineKind",
                    if (machineKind == 2) "rowing" else "cycling",
                ).put("errorCode", snapshot.error)
                .put(
                    "message",
                    snapshot.error.takeIf { it.isNotBlank() }
                        ?: if (live) {
                            "骑行台数据更新中"
                        } else if (snapshot.ready) {
                            "已订阅骑行台 · 等待实时数据"
                        } else {
                            "请选择并连接骑行台"
                        },
                ).put("firmware", snapshot.firmware)
                .put("deviceName", snapshot.deviceName ?: JSONObject.NULL)
                .put("address", snapshot.deviceAddress ?: JSONObject.NULL)
                .put("connected", snapshot.connected)
                .put("subscribed", snapshot.ready)
                .put("canControl", snapshot.bonded)
                .put(
                    "pending",
                    snapshot.rssi != null ||
                        snapshot.hasPendingCommands,
                ).put("transportPhase", snapshot.phase)
                .put("live", live)
                .put("automaticControlStatus", automaticControlStatus)
                .put(
                    "canResistance",
                    snapshot.sessionInfo
                        ?.let { (it.lastEventTime and 4L) != 0L } == true &&
                        snapshot.primaryMetrics != null,
                ).put(
                    "canPower",
                    snapshot.sessionInfo?.hasCrankRevolutionData() == true &&
                        snapshot.secondaryMetrics != null,
                ).put(
                    "canSimulation",
                    machineKind == 1 &&
                        snapshot.sessionInfo?.hasAdvancedFlag() ==
                        true,
                ).put("speedKmh", (if (live) sample?.speed else null) ?: JSONObject.NULL)
                .put("totalDistanceM", (if (live) sample?.totalDistance else null) ?: JSONObject.NULL)
                .put("measurementGeneration143", "$sessionSeq:${snapshot.lastUpdateMs}")
                .put("sampleObservedAtElapsedMs", sample?.takeIf { live }?.timestamp ?: JSONObject.NULL)
                .put("powerWatts", (if (live) sample?.cadence else null) ?: JSONObject.NULL)
                .put(
                    "powerObservedAtElapsedMs",
                    sample
                        ?.takeIf { live && it.cadence != null }
                        ?.timestamp
                        ?: JSONObject.NULL,
                ).put(
                    "cadenceRpm",
                    (if (live && machineKind == 1) sample?.averageSpeed else null) ?: JSONObject.NULL,
                ).put(
                    "strokeRateSpm",
                    sample?.strokeRateSpm?.takeIf {
                        // Stroke rate passes only when live, on a rower, finite and within 0..120.
                        live && machineKind == 2 &&
                            it.isFinite() &&
                            it in 0.0..120.0
                    } ?: JSONObject.NULL,
                ).put(
                    "strokeCount",
                    (if (live && machineKind == 2) sample?.strokeRate else null) ?: JSONObject.NULL,
                ).put(
                    "paceSecondsPer500m",
                    (if (live && machineKind == 2) sample?.power else null) ?: JSONObject.NULL,
                ).put("heartRate", (if (live) sample?.heartRate else null) ?: JSONObject.NULL)
                .put("ageMs", ageMs ?: -1L)
                .put("targetResistance", snapshot.powerWatts ?: JSONObject.NULL)
                .put("targetPowerWatts", snapshot.cadence ?: JSONObject.NULL)
                .put("targetGradePct", snapshot.heartRate ?: JSONObject.NULL)
        // Resistance bounds come straight from the snapshot range.
        snapshot.primaryMetrics?.let {
            result
                .put("minResistance", it.min)
                .put("maxResistance", it.max)
                .put("stepResistance", it.step)
        }
        // The maximum is capped at 1500 W to match the limit applyControl enforces.
        snapshot.secondaryMetrics?.let {
            result
                .put("minPowerWatts", it.min)
                .put("maxPowerWatts", minOf(it.max, 1500.0))
                .put("stepPowerWatts", it.step)
        }
        // Fixed grade range 0..10 in 0.5 steps, shown only when a grade command could be accepted.
        if (machineKind == 1 &&
            snapshot.sessionInfo?.hasAdvancedFlag() == true
        ) {
            result
                .put("minGradePct", 0)
                .put("maxGradePct", 10)
                .put("stepGradePct", 0.5)
        }
        result.put(
            "candidates",
            JSONArray().also { candidates ->
                snapshot.candidates.forEach { candidate ->
                    candidates.put(
                        JSONObject()
                            .put("address", candidate.address)
                            .put("name", candidate.name)
                            .put("rssi", candidate.rssi),
                    )
                }
            },
        )
        // Telemetry uses the same nowElapsed as live, so both age checks see one clock reading.
        if (kind == 2) {
            result.put("rowerTelemetry", buildRowerTelemetry(snapshot, nowElapsed))
        }
        // The presentation state mirrors the message choice: "fresh" when live, "subscribed" when
        // ready, otherwise "connect".
        putPresentation(
            if (live) {
                "fresh"
            } else if (snapshot.ready) {
                "subscribed"
            } else {
                "connect"
            },
            kind,
            snapshot.error.orEmpty(),
            result,
        )
        return result
    }

    /** The index of a UI language among the presentation texts: zh, en, ja, then fr. */
    private fun localeIndexSafe(language: String): Int = when (language) {
        "zh" -> 0
        "en" -> 1
        "ja" -> 2
        else -> 3
    }

    /**
     * Adds a presentation145 object with a localized message to target; for any resolved language
     * other than ja or fr the target is left unchanged.
     */
    fun putPresentation(
        state: String,
        kind: Int,
        error: String?,
        target: JSONObject,
    ) {
        val language = LanguageText.resolveLanguage(context)
        if (language != "ja" && language != "fr") return
        val payload = JSONObject().put("language", language)
        val rowing = kind == 2
        val localeIndex = localeIndexSafe(language)
        // The message is the error text when one is given; otherwise it depends on state, and any
        // state other than fresh, subscribed or idle, such as connect, gets the select-and-connect
        // text.
        val message =
            if (localeIndex < 2) {
                val chinese = localeIndex == 0
                val deviceText =
                    if (rowing) {
                        if (chinese) "划船机" else "rower"
                    } else {
                        if (chinese) "骑行台" else "bike trainer"
                    }
                if (!error.isNullOrEmpty()) {
                    (if (chinese) "设备错误：" else "Equipment error: ") + error
                } else {
                    when (state) {
                        "fresh" ->
                            if (chinese) {
                                "${deviceText}数据更新中"
                            } else {
                                "Receiving live $deviceText data"
                            }
                        "subscribed" ->
                            if (chinese) {
                                "已订阅${deviceText} · 等待实时数据"
                            } else {
                                "Subscribed to $deviceText · Waiting for live data"
                            }
                        "idle" -> if (chinese) "点击搜索${deviceText}" else "Tap to search for a $deviceText"
                        else -> if (chinese) "请选择并连接${deviceText}" else "Select and connect a $deviceText"
                    }
                }
            } else {
                // Index 2 selects Japanese and index 3 French, the only two languages that reach
                // this point.
                val japanese = localeIndex == 2
                val deviceText =
                    if (rowing) {
                        if (japanese) "ローイングマシン" else "rameur"
                    } else {
                        if (japanese) "サイクルトレーナー" else "home trainer"
                    }
                if (!error.isNullOrEmpty()) {
                    (if (japanese) "機器エラー：" else "Erreur de l’appareil : ") + error
                } else {
                    when (state) {
                        "fresh" ->
                            if (japanese) {
                                "${deviceText}のデータを更新中"
                            } else {
                                "Mise à jour des données du $deviceText"
                            }
                        "subscribed" ->
                            if (japanese) {
                                "${deviceText}に接続済み · リアルタイムデータを待機中"
                            } else {
                                "Abonné au $deviceText · En attente de données en direct"
                            }
                        "idle" -> if (japanese) "タップして${deviceText}を検索" else "Touchez pour rechercher un $deviceText"
                        else ->
                            if (japanese) {
                                "${deviceText}を選択して接続してください"
                            } else {
                                "Sélectionnez et connectez un $deviceText"
                            }
                    }
                }
            }
        // The message goes into the payload, which already holds the resolved language.
        target.put("presentation145", payload.put("message", message))
    }
}
