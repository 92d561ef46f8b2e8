/*
 * Bridges a companion device channel and the local run recording service. An incoming JSON message
 * is either a session hello or a versioned session_control command. A hello binds a channel and
 * hello id and records which sports the device may drive. A command is validated, classified by
 * the SyncEvent state and applied by starting, pausing, resuming or stopping the recording. State
 * changes are committed to SharedPreferences through saveState before the matching session_state
 * reply goes out through sendSessionState, which stamps each reply with a state sequence reserved
 * in persisted blocks so numbers are not reused across restarts.
 */
package app.jaldaren.session

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.SystemClock
import app.session.SessionManager as UserPreferences
import app.achievements.AppSupport
import app.task.ActivityResultCallback as SessionLink
import app.di.StorageLocationUtils
import app.ui.PermissionChecker as PermissionHelper
import app.plan.SyncEvent
import app.connectiff.session.ConnectEvent as ClickHandler
import app.task.SessionCallback
import app.workout.ActivityCatalog
import app.workout.ActivityTypes
import app.workout.CoachHelpers
import app.workout.OwnerScheduleStore
import com.example.relay_apk.run.RunRecordingService
import com.garmin.android.connectiq.IQApp
import java.util.Collections
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * host supplies the recording store and manager plus the current run's local id, start time and
 * sport. storage supplies the SharedPreferences holding the saved state. tracker's manager
 * supplies the device messenger and base request fields for outgoing replies.
 */
class SessionController(
    seed: String?,
    val host: SessionCallback,
    val storage: SessionCallback,
    val tracker: SessionLink,
) {
    /**
     * Holds a start command that is being started but not yet bound as the session. While it is
     * non-null, further start commands are dropped without a reply.
     */
    var pendingStart: ClickHandler? = null
    /**
     * Channel id that sent pendingStart; it is passed to applyEvent when restoreSession binds the
     * start.
     */
    var pendingOwner: String? = null
    /**
     * JSON last committed by saveState, so an unchanged state is not written again.
     */
    var lastSavedState: String? = null
    /**
     * Shared with other threads, so most field reads and writes lock on it. Its payload is the set
     * of retired session nonces. saveState persists locale, ownerId and context as deviceId,
     * controlSeq and controlAction. A hello stores its channel in action and its hello id in
     * requestId.
     */
    val sessionState = SyncEvent(seed)
    /**
     * Last state sequence sent. It is pre-incremented for each reply body.
     */
    var stateSequence = 0L
    /**
     * Persisted ceiling of the reserved block. For example, from an empty store the first reply
     * raises this from 0 to 256 and saves it, and replies 1..256 follow. After a restart, init
     * resumes at the saved 256, so the next reply is 257 even if fewer were sent.
     */
    var minStateSequence = 0L
    /**
     * Hello id and channel of the last hello answered with "ready". An identical repeat is not
     * re-announced.
     */
    var helloId: String? = null
    var readyKey: String? = null
    /**
     * Retired session id that the current hello claimed. While it is set, only replies with a
     * forced state are sent.
     */
    var stopSessionId: String? = null
    /**
     * Either flag makes isRecordingActive false, which silences the whole controller.
     * restoreSession sets needsRecovery when binding fails.
     */
    var needsRecovery = false
    var blocked = false
    /**
     * Sports the current hello lets the device control. It is replaced on every hello, possibly
     * with an empty set.
     */
    var nativeSports: Set<String> = emptySet()

    init {
        // Reloads the retired nonces and the sequence floor from the saved state, if there is any.
        val json = SessionManager.readSavedState(storage.store as SharedPreferences)
        if (json != null) {
            val nonces = json.optJSONArray("retired")
            if (nonces != null) {
                var i = 0
                while (i < nonces.length()) {
                    sessionState.rememberNonce(nonces.optString(i))
                    i += 1
                }
            }
            // A missing stateSeq reads as 0, and negative values are clamped to 0.
            stateSequence = max(0L, json.optLong("stateSeq"))
            // Equal values make the first reply reserve a fresh block before using any number.
            minStateSequence = stateSequence
        }
    }

    /**
     * Gate checked at every entry point and again after steps that can change state.
     */
    fun isRecordingActive(): Boolean {
        if (blocked || needsRecovery) return false
        val manager = host.manager as SessionManager
        if (!manager.isReady()) return false
        val service = manager.recording.store as RunRecordingService
        // Only the live service instance may answer, and only for its own owner when one is set.
        if (RunRecordingService.instance !== service) return false
        // A run with no runId is accepted. Otherwise the run must belong to the current user.
        return service.runId == null || AppSupport.matchesUser(UserPreferences(service), service.runId)
    }

    /**
     * Returns true when the current state is already stored or was committed now. Callers reply
     * only after a true result.
     */
    fun saveState(): Boolean {
        val json = JSONObject()
        try {
            // Copies the retired set under the lock so the JSONArray is never built from a set
            // being mutated.
            val retired = synchronized(sessionState) { ArrayList(sessionState.payload as Set<*>) }
            json.put("retired", JSONArray(retired))
            // Stores the reservation ceiling rather than the last sent sequence, which is what
            // makes restarts skip unused numbers.
            json.put("stateSeq", minStateSequence)
            // Session fields are written only while a session nonce is active. Otherwise just the
            // retired list and sequence are kept.
            if (sessionState.getActiveNonce() != null) {
                json.put("sessionId", sessionState.getActiveNonce())
                    .put("sport", sessionState.getPhase())
                    .put("deviceId", synchronized(sessionState) { sessionState.locale })
                    .put("controlSeq", synchronized(sessionState) { sessionState.ownerId })
                    .put("controlAction", synchronized(sessionState) { sessionState.context })
                    .put("localId", host.localId())
                    .put("startedAt", host.startedAt())
            }
            val serialized = json.toString()
            if (serialized == lastSavedState) return true
            // commit is synchronous. A failed write returns false and leaves lastSavedState
            // unchanged, so the next call retries.
            if ((storage.manager as SessionManager).isReady() &&
                (storage.store as SharedPreferences).edit().putString("state", json.toString()).commit()
            ) {
                lastSavedState = serialized
                return true
            }
            return false
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * Handles a hello first. Anything else must parse as a control command or it is ignored.
     */
    fun handleIncoming(channelId: String, content: JSONObject) {
        if (!isRecordingActive()) return

        if (SyncEvent.isSessionHello(content)) {
            // With a finalizable recording and no bound session, restore is tried first. Restore
            // may set needsRecovery, hence the recheck below.
            if ((host.store as OwnerScheduleStore).canFinalize() && sessionState.getActiveNonce() == null) {
                restoreSession()
            }
            if (!isRecordingActive()) return
            val greetingId = content.optString("helloId")
            // Accept the hello only from the device already bound to the session, if any.
            synchronized(sessionState) {
                // This return leaves handleIncoming entirely, so a hello with a malformed channel
                // or hello id changes nothing.
                if (!SyncEvent.isValidNonce(channelId) || !SyncEvent.isValidNonce(greetingId)) return
                val boundDevice = sessionState.locale as String?
                if (boundDevice != null && boundDevice != channelId) return
                sessionState.action = channelId
                sessionState.requestId = greetingId
            }
            nativeSports = capabilitySports(content)
            // The hello's sessionId counts only if it is one of the retired nonces. That id then
            // becomes stopSessionId.
            val supported = (content.opt("sessionId") as? String)?.takeIf {
                SyncEvent.isValidNonce(it) && synchronized(sessionState) {
                    (sessionState.payload as Set<*>).contains(it)
                }
            }
            stopSessionId = supported
            val requestId = content.optString("helloId")
            // For example, the same hello id resent on the same channel gives false, and the
            // current state is resent at the end instead of "ready".
            val activate = requestId != helloId || channelId != readyKey
            // If the "ready" reply fails, helloId and readyKey keep their old values so an
            // identical hello retries the announcement.
            if (activate && !sendSessionState(null, false, "ready", "ready")) return
            if (activate) {
                helloId = requestId
                readyKey = channelId
            }
            // The forced "stopped" state passes the stopSessionId guard in sendSessionState, and
            // nothing else is done for this hello.
            stopSessionId?.let {
                sendSessionState(null, false, "stopped", it)
                return
            }
            if ((host.store as OwnerScheduleStore).canFinalize()) restoreSession()
            else if (!activate) sendSessionState(null, false, null, null)
            return
        }

        // A stop or pause may omit activityType, in which case the bound session's sport is
        // checked instead.
        val command = parseRemoteControl(content)
        if (command == null || !isSportSupported(command.activityCode.ifEmpty { sessionState.getPhase() })) return

        val outcome = sessionState.classifyEvent(command, channelId)
        // 6: a control for a session that may already be retired; answer a replay with its stopped state.
        if (outcome == 6) {
            // The stopped state is replayed only when the command carries the bound device nonce
            // and the current hello id. Otherwise there is no answer.
            val retired = synchronized(sessionState) { (sessionState.payload as Set<*>).contains(command.sessionId) }
            if (retired) {
                val nonce = synchronized(sessionState) { sessionState.locale }
                if (command.readyNonce == nonce && command.helloId == sessionState.getRequestId()) {
                    sendSessionState(
                        command,
                        true,
                        "stopped",
                        command.sessionId,
                    )
                }
            }
            return
        }
        // A start lifts the stopSessionId suppression so later unforced replies can go out.
        if ("start" == command.controlAction) stopSessionId = null

        when (outcome) {
            // Outcome 4 answers with the current state, marked as not accepted.
            4 -> sendSessionState(command, false, null, null)
            5 -> {
                // A stop that targets the still-pending start must stop the recording first. If
                // that fails, the command is rejected and the start stays pending.
                if (pendingStart != null && pendingStart?.sessionId == command.sessionId) {
                    if (!(host.store as OwnerScheduleStore).applyControlAction("stop")) {
                        sendSessionState(command, false, null, null)
                        return
                    }
                    pendingStart = null
                    pendingOwner = null
                }
                sessionState.applyEvent(command, channelId)
                // The stopped reply is sent only after the new state is committed.
                if (saveState()) sendSessionState(
                    command,
                    true,
                    "stopped",
                    command.sessionId,
                )
            }
            1 -> {
                // Only one start may be in flight, and a second start gets no reply.
                if (pendingStart != null) return
                val store = host.store as OwnerScheduleStore
                if (!store.isRecordingAvailable()) {
                    sendSessionState(command, false, null, null)
                    return
                }
                // Recorded before starting so a later restoreSession binds this command as the
                // session. It is cleared below if the start fails.
                pendingStart = command
                pendingOwner = channelId
                var started = false
                // Requires fine location permission. Without it the start counts as failed.
                if (store.isRecordingAvailable() &&
                    PermissionHelper.checkPermission(
                        store.store as RunRecordingService,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val start = command
                    val service = store.store as RunRecordingService
                    val intent = Intent(service, RunRecordingService::class.java)
                        .setAction(
                            if (start.indoor || "slow_jog" == start.workoutType) "fpsr.run.START_STATIONARY"
                            else "fpsr.run.START",
                        )
                        .putExtra("start_owner", AppSupport.currentUserKey(UserPreferences(service)))
                        .putExtra("start_request_id", UUID.randomUUID().toString())
                        .putExtra("workout_type_key", start.workoutType)
                        .putExtra("workout_type", ActivityTypes.localizedNameZh(start.activityCode))
                        .putExtra("sport_type", start.activityCode)
                        .putExtra("indoor", start.indoor)
                    // Called directly and synchronously, so success is judged from runState
                    // immediately afterwards.
                    service.onStartCommand(intent, 0, 0)
                    started = service.runState in setOf("starting", "running")
                }
                // pendingStart is read again rather than using command. If it is already null, no
                // rejection is sent.
                if (!started) {
                    val rejected = pendingStart
                    pendingStart = null
                    pendingOwner = null
                    if (rejected != null) {
                        // The rejection reports "ready" with the rejected session id and accepted
                        // = false.
                        sendSessionState(
                            rejected,
                            false,
                            "ready",
                            rejected.sessionId,
                        )
                    }
                }
            }
            3 -> {
                // Outcome 3 updates only the session state, without touching the recording, and
                // replies once that state is saved.
                if ((host.store as OwnerScheduleStore).canFinalize() &&
                    sessionState.applyEvent(command, channelId) && saveState()
                ) sendSessionState(command, true, null, null)
            }
            2 -> {
                // Outcome 2 changes the recording first. If applyEvent then fails, no reply is
                // sent.
                if ((host.store as OwnerScheduleStore).canFinalize() &&
                    (host.store as OwnerScheduleStore).applyControlAction(command.controlAction)
                ) {
                    if (!sessionState.applyEvent(command, channelId)) return
                    if ("stop" == command.controlAction) {
                        // Captured before reset so the stopped reply names the session that just
                        // ended.
                        val stoppedSessionId = sessionState.getActiveNonce()
                        sessionState.reset()
                        if (saveState()) sendSessionState(
                            command,
                            true,
                            "stopped",
                            stoppedSessionId,
                        )
                    } else if (saveState()) {
                        sendSessionState(command, true, null, null)
                    }
                } else {
                    // The recording could not be finalized or refused the action, so the command
                    // is answered as not accepted.
                    sendSessionState(command, false, null, null)
                }
            }
        }
    }

    /**
     * Binds a session to the live recording if none is bound, then clears any pending start and
     * replies. If a session already exists, it only replies.
     */
    fun restoreSession() {
        if (!isRecordingActive() || !(host.store as OwnerScheduleStore).canFinalize()) return
        if (sessionState.getActiveNonce() == null) {
            val start = pendingStart
            if (start != null) {
                // If the pending start cannot be applied, it is dropped and needsRecovery silences
                // the controller.
                if (!sessionState.applyEvent(start, pendingOwner)) {
                    pendingStart = null
                    pendingOwner = null
                    needsRecovery = true
                    return
                }
            } else {
                val saved = SessionManager.readSavedState(storage.store as SharedPreferences)
                // Saved state is reused only for the same run, matched by both local id and start
                // time.
                if (saved != null &&
                    saved.optLong("localId") == host.localId() &&
                    saved.optLong("startedAt") == host.startedAt()
                ) {
                    var restored = false
                    if (host.sport() == saved.opt("sport")) {
                        val savedSessionId = saved.optString("sessionId", null)
                        val sport = host.sport()
                        val deviceId = saved.optString("deviceId", null)
                        // Only integral JSON values are accepted. A double or string becomes -1,
                        // which fails the checks below.
                        val controlSeq = when (val raw = saved.opt("controlSeq")) {
                            is Byte, is Short, is Int, is Long -> (raw as Number).toLong()
                            else -> -1L
                        }
                        val controlAction = saved.optString("controlAction", null)
                        synchronized(sessionState) {
                            // A nonzero controlSeq must come with a known action. bindSession
                            // comes last, so it runs only after every other check passes.
                            if ((deviceId == null || SyncEvent.isValidNonce(deviceId)) &&
                                controlSeq >= 0L && controlSeq <= Int.MAX_VALUE.toLong() &&
                                (controlSeq <= 0L || "start" == controlAction || "pause" == controlAction ||
                                    "resume" == controlAction || "stop" == controlAction) &&
                                sessionState.bindSession(savedSessionId, sport)
                            ) {
                                sessionState.locale = deviceId
                                sessionState.ownerId = controlSeq
                                sessionState.context = controlAction
                                // The hello binding is cleared, so sendSessionState returns false
                                // until a new hello arrives.
                                sessionState.action = null
                                sessionState.requestId = null
                                restored = true
                            }
                        }
                    }
                    if (!restored) {
                        needsRecovery = true
                        return
                    }
                } else if (!sessionState.bindSession(
                        ((host.store as OwnerScheduleStore).store as RunRecordingService).activityKey(),
                        host.sport(),
                    )
                ) {
                    needsRecovery = true
                    return
                }
            }
        }
        // command may be null, and the reply is then sent without reply fields.
        val command = pendingStart
        pendingStart = null
        pendingOwner = null
        if (saveState()) sendSessionState(command, true, null, null)
    }

    /**
     * Returns null unless the message is a protocol 1 session_control with valid nonces, a
     * controlSeq in 1..Int.MAX_VALUE and a known action. For example, controlSeq 0 is rejected.
     */
    private fun parseRemoteControl(message: JSONObject): ClickHandler? {
        if ("session_control" != message.optString("event") ||
            SyncEvent.optLongField("sessionProtocol", message) != 1L
        ) return null

        val sessionId = message.optString("sessionId", null)
        val readyNonce = message.optString("readyNonce", null)
        val helloId = message.optString("helloId", null)
        val action = message.optString("controlAction", "")
        val controlSeq = SyncEvent.optLongField("controlSeq", message)
        if (!SyncEvent.isValidNonce(sessionId) ||
            !SyncEvent.isValidNonce(readyNonce) ||
            !SyncEvent.isValidNonce(helloId) ||
            controlSeq !in 1L..Int.MAX_VALUE.toLong() ||
            action !in listOf("start", "pause", "resume", "stop")
        ) return null

        val activityCode = message.optString("activityType", "")
        val workoutType = message.optString("workoutType", "")
        // A missing indoor field means 0, and any value other than 0 or 1 rejects the message.
        val indoor = if (message.has("indoor")) SyncEvent.optLongField("indoor", message) else 0L
        if (indoor !in 0L..1L) return null
        if (action == "start") {
            val startTypes = listOf("free", "slow_jog", "lsd", "easy", "interval", "fartlek", "tempo")
            val controlShapeValid = workoutType in startTypes
            // A start must name one of the supported sport and workout combinations.
            if (!(activityCode == "running" && controlShapeValid) &&
                !(activityCode == "cycling" && workoutType == "free_ride") &&
                !(activityCode == "hiking" && workoutType == "free_hike" && indoor == 0L) &&
                !(activityCode == "trail_running" && workoutType == "free_trail" && indoor == 0L)
            ) return null
        } else if (activityCode.isNotEmpty() && !StorageLocationUtils.isOutdoorActivity(activityCode)) return null

        return ClickHandler(
            sessionId,
            readyNonce,
            helloId,
            action,
            controlSeq,
            activityCode,
            workoutType,
            indoor == 1L,
        )
    }

    /**
     * Returns true once the reply is built and the state is saved. It still returns true when no
     * app matches and nothing is sent.
     */
    fun sendSessionState(
        command: ClickHandler?,
        accepted: Boolean,
        forcedState: String?,
        sessionId: String?,
    ): Boolean {
        if (!isRecordingActive() || sessionState.getRequestId() == null) return false
        // Stops at Int.MAX_VALUE because stateSeq is sent as an Int.
        if (stateSequence >= Int.MAX_VALUE) return false
        if (forcedState == null && stopSessionId != null) return false
        // Reserve a block of sequence numbers and persist it before using any of them.
        if (stateSequence >= minStateSequence) {
            minStateSequence = min(Int.MAX_VALUE.toLong(), stateSequence + 256L)
            if (!saveState()) return false
        }
        // If neither id is available, the body reports the session id as "ready".
        val responseSessionId = sessionId ?: sessionState.getActiveNonce()
        val hostService = (host.store as OwnerScheduleStore).store as RunRecordingService
        // With no bound session the state is "ready". Otherwise any runState other than paused or
        // running is reported as "stopped".
        val state = forcedState ?: when {
            sessionState.getActiveNonce() == null -> "ready"
            hostService.runState == "paused" -> "paused"
            hostService.runState == "running" -> "running"
            else -> "stopped"
        }
        val sport = sessionState.getPhase() ?: host.sport()
        // running and paused are reported only for sports the current hello allows.
        if ((state == "running" || state == "paused") &&
            !isSportSupported(sport)
        ) return false

        val recording = (host.manager as SessionManager).recording
        val recordingService = recording.store as RunRecordingService
        val body = hashMapOf<String, Any?>(
            "event" to "session_state",
            "sessionProtocol" to 1,
            "readyNonce" to synchronized(sessionState) { sessionState.locale },
            "helloId" to sessionState.getRequestId(),
            "stateSeq" to (++stateSequence).toInt(),
            "lastControlSeq" to synchronized(sessionState) { sessionState.ownerId }.toInt(),
            "sessionId" to (responseSessionId ?: "ready"),
            "sessionState" to state,
            "activityType" to (sessionState.getPhase() ?: host.sport()),
            "workoutType" to recordingService.activityCode,
            "indoor" to if (recordingService.indoor) 1 else 0,
            "elapsedSec" to (hostService.stageTracker
                ?.getLastSeconds() ?: RunRecordingService.elapsedNow(
                hostService,
            )).coerceIn(0L, Integer.MAX_VALUE.toLong()).toInt(),
            "elapsedSource" to "recording_monotonic",
            "metricAuthority" to if (recordingService.isWearableMode()) {
                if (recordingService.hasWearableSource()) "rower_ftms" else "trainer_ftms"
            } else {
                "garmin_activity_v1"
            },
            "distanceSource" to when {
                recordingService.isWearableMode() ->
                    if (recordingService.hasWearableSource()) "rower_ftms" else "trainer_ftms"
                recordingService.ringSession.isActive() -> "garmin_activity_v1"
                recordingService.activityType == "outdoor" -> "phone_gps"
                recordingService.indoor -> "treadmill_estimate"
                else -> "unavailable"
            },
            "distanceKnown" to if (recording.currentDistance().let { it.isFinite() && it >= 0.0 }) 1 else 0,
        )
        val currentDistance = (host.store as OwnerScheduleStore).currentDistance()
        var currentSpeed = Double.NaN
        // Each source yields km/h. Dividing by 3.6 gives m/s, so 18 km/h becomes 5.0.
        if (hostService.isWearableMode()) {
            val speedKmh = hostService.recordStore.state?.lastSample?.speed
            if (speedKmh != null) currentSpeed = speedKmh / 3.6
        } else if (hostService.ringSession.isActive()) {
            hostService.speedReading.value?.let { currentSpeed = it / 3.6 }
        } else {
            val location = hostService.lastFix
            if (location != null && location.hasSpeed()) {
                // Fix age in milliseconds, converted from elapsed-realtime nanoseconds. Ride
                // activities pass a different last argument to toKmhIfValid.
                val ageMillis = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L
                val speedKmh = if (ActivityCatalog.isRideActivity(hostService.activityCode))
                    CoachHelpers.toKmhIfValid(location.speed, ageMillis, location.accuracy, 30f) else
                    CoachHelpers.toKmhIfValid(location.speed, ageMillis, location.accuracy, 12f)
                if (speedKmh != null) currentSpeed = speedKmh / 3.6
            }
        }
        // Distance is sent only if finite and non-negative, capped at Int.MAX_VALUE, in both Int
        // and Float fields.
        if (currentDistance.isFinite() && currentDistance >= 0.0) {
            body["distanceM"] = min(Int.MAX_VALUE.toDouble(), currentDistance).toInt()
            body["distanceMeters"] = min(Int.MAX_VALUE.toDouble(), currentDistance).toFloat()
        }
        if (currentSpeed.isFinite() && currentSpeed >= 0.0) body["speed"] = currentSpeed.toFloat()
        if (command != null) {
            body["replyToControlSeq"] = command.controlSeq.toInt()
            body["controlAccepted"] = if (accepted) 1 else 0
            // Set when the command targeted a session other than the one reported.
            if (command.sessionId != responseSessionId) body["rejectedSessionId"] = command.sessionId
        }
        // No reply goes out unless the current state is committed.
        if (!saveState()) return false
        val manager = tracker.manager as SessionManager
        val request = HashMap<String, Any?>()
        @Suppress("UNCHECKED_CAST")
        request.putAll(runCatching { manager.jaldaRenManager.invoke() as Map<String, Any?> }.getOrDefault(emptyMap()))
        request.putAll(body)
        val messenger = manager.deviceManager
        // The configured app id picks the target app. An unrecognized id sends nothing.
        val appId = manager.appUuid ?: "7125371f-0d48-4334-afd8-402c3e520f71"
        if ("session_state" == request["event"]) {
            val app: IQApp? = when (appId) {
                "7125371f-0d48-4334-afd8-402c3e520f71" -> messenger.app
                "b451c997-5249-4a87-9f28-3c65239a953b" -> messenger.dataFieldApp
                else -> null
            }
            if (app != null) {
                messenger.sendMessageToDevices(request, "stopped" == request["sessionState"], app)
            }
        }
        return true
    }

    fun isSportSupported(sport: String?): Boolean =
        isRecordingActive() && sessionState.getRequestId() != null && sport in nativeSports

    /**
     * Returns the sports named by a hello. Any violation yields an empty set, which disables
     * native control.
     */
    private fun capabilitySports(control: JSONObject): Set<String> {
        if (!SyncEvent.isSessionHello(control)) return emptySet()
        // A hello with neither capability key gets running and cycling.
        if (!control.has("capabilityProtocol") &&
            !control.has("nativeSessionSports")
        ) return setOf("running", "cycling")

        val protocol = control.opt("capabilityProtocol")
        val sports = control.optJSONArray("nativeSessionSports")
        val authority = control.opt("metricAuthority")
        // Requires capabilityProtocol to be the integer 2, the garmin_activity_v1 authority and at
        // most four entries.
        if (!((protocol is Int || protocol is Long) && (protocol as Number).toLong() == 2L) ||
            "garmin_activity_v1" != authority ||
            sports == null ||
            sports.length() > 4
        ) return emptySet()

        val result = linkedSetOf<String>()
        var i = 0
        while (i < sports.length()) {
            val activityCode = sports.opt(i)
            // Every entry must be a distinct outdoor activity string. For example,
            // ["running","running"] fails on the duplicate and yields an empty set.
            if (activityCode !is String || !StorageLocationUtils.isOutdoorActivity(activityCode) ||
                !result.add(activityCode)
            ) return emptySet()
            i++
        }
        return Collections.unmodifiableSet(result)
    }
}
