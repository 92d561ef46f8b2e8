/*
 * Runs one spoken question-and-answer exchange with a remote coach during a workout. startSession
 * claims the intercom and a SpeechSessionState request, snapshots the account, locale, sport and
 * indoor-session context, and publishes the request in SessionRegistry. A transcript then enters
 * sendTranscript, which either answers through the run screen or posts a chat request; the reply
 * is spoken through server speech (requestTts, then playBase64Audio) or the on-device TextToSpeech
 * engine. Nearly every stage re-checks isSessionCurrent, so a change of account, sport, activity
 * session or intercom owner ends the request. resetSession gathers the teardown of recognizer,
 * call, player, temp file, TTS engine and registry entry.
 */
package app.workout

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Base64
import android.widget.Toast

import androidx.appcompat.app.u_2

import app.achievements.AppSupport
import app.device.HudSessionManager
import app.i18n.LanguageText
import app.intercom.AudioStateRegistry
import app.journey.PreparedListener
import app.workout.IndoorChatContext as IndoorExperienceTag
import app.plan.CoachContext
import app.relay.support.RelayHelpers
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import app.session.AgentSessionManager
import app.session.CallCancelListener
import app.session.IdentitySnapshot
import app.session.RequestInterceptor
import app.session.SessionManager

import com.example.relay_apk.R
import com.example.relay_apk.ui.DispatchTask
import com.example.relay_apk.ui.RideProgressRenderer
import com.example.relay_apk.ui.RunActivity
import com.example.relay_apk.ui.RunResultRunnable
import com.example.relay_apk.ui.RunShareHelper

import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

class VoiceCoachSession(context: Context) {

    /**
     * Replaced whole by updateActivityState rather than mutated, so a reader on another thread
     * sees either the old or the new snapshot; startSession copies its status into activityType.
     */
    @Volatile
    @JvmField var activityState = RunStartParams(null, false, 0.0, 0L, null)
    /** The sport of the run the screen shows (ActivityTypes key), as its broadcast handler sets it. */
    @JvmField var sportType: String? = null
    /**
     * Locale tag captured at startSession; it is added to chat and TTS payloads and decides
     * between server and on-device speech.
     */
    @JvmField var locale: String? = null
    /**
     * Sport status snapshotted at startSession; isSessionCurrent requires it to be non-null and
     * still equal to CoachHelpers.getCurrentSportMode.
     */
    @JvmField var activityType: String? = null
    /**
     * Client epoch captured at startSession; a later epoch from SessionManager makes
     * isSessionCurrent false.
     */
    @JvmField var accountKey: String? = null
    /**
     * Copy of sessionId taken at startSession; if sessionId changes afterwards, isSessionCurrent
     * fails and the request is dropped.
     */
    @JvmField var activitySessionId: String? = null
    /**
     * Chat scope built in startSession and rebuilt by refreshIndoorContext; sendTranscript
     * attaches it as a request tag and re-filters it for the payload.
     */
    @JvmField var indoorContext: CoachContext? = null
    /**
     * Raw stored scope JSON; startSession parses it, and invalid JSON ends the start with
     * chat_scope_invalid.
     */
    @JvmField var indoorExperienceJson: String = "{}"

    /**
     * Current activity session id as set from outside; compared against the activitySessionId
     * snapshot.
     */
    @JvmField var sessionId: String? = null
    /**
     * The request currently owned by this session; endSession acts only when handed this same
     * instance (identity comparison).
     */
    @JvmField var activeRequest: SpeechRequest? = null
    @JvmField var uiCallback: RideProgressRenderer? = null
    @JvmField var sessionMetrics: IdentitySnapshot? = null
    /**
     * Player and its temp file are released together by releasePlayer, which also deletes the
     * file.
     */
    @JvmField var mediaPlayer: MediaPlayer? = null
    @JvmField var audioFile: java.io.File? = null
    @JvmField var speechRecognizer: SpeechRecognizer? = null
    /**
     * Most recently enqueued chat or TTS call; kept so abandon and resetSession can cancel it.
     */
    @JvmField var pendingCall: Call? = null
    /**
     * Binding waiting for glasses audio; resetSession compares it against the mic monitor's
     * current recording to stop only that recording.
     */
    @JvmField var pendingBinding: TranscribeCallback? = null
    @JvmField var pendingTimeoutTask: SpeechStateRunnable? = null
    @JvmField var tts: TextToSpeech? = null
    /**
     * Request the live TTS engine speaks for; with tts non-null it makes a repeated
     * speakWithLocalTts call for the same request a no-op.
     */
    @JvmField var ttsRequest: SpeechRequest? = null
    @JvmField var ttsUtteranceId: String? = null
    @JvmField var ttsTimeoutTask: SpeechStateRunnable? = null
    /**
     * Elapsed-realtime deadline set 5 s after local TTS starts; 0 when no engine is running.
     */
    @JvmField var ttsDeadlineMillis: Long = 0L
    /**
     * Elapsed-realtime time of the last power sample; -1 means none, which refreshIndoorContext
     * turns into an age of -1 and so an unavailable power reading.
     */
    @JvmField var powerSampleTimeMillis: Long = -1L
    @JvmField var ended = false
    /** The runner confirmed that glasses audio may be sent for transcription. */
    @JvmField var audioSharingConfirmed = false

    /**
     * Bound to the main looper; disposeSession removes every callback and message posted to it.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val appContext = context.applicationContext
    @JvmField val sessionStore = SpeechSessionState()
    /**
     * Endpoint URLs; only chatOnceUrl and ttsUrl are used in this class.
     */
    @JvmField val chatOnceUrl =
        "https://coach-api.example/api/coach-svc/coach/chat-once"
    @JvmField val ttsUrl =
        "https://coach-api.example/api/coach-svc/coach/tts"
    @JvmField val transcribeUrl =
        "https://coach-api.example/api/coach-svc/coach/transcribe"
    @JvmField val appHolder = ProviderAdapter(this)
    /**
     * Built from baseHttpClient so it keeps the 15 s call timeout, with HTTP and HTTPS redirects
     * both turned off.
     */
    @JvmField val coachApi = AgentSessionManager(
        "https://coach-api.example/api/coach-svc",
        baseHttpClient.newBuilder().apply {
            followRedirects(false)
            followSslRedirects(false)
        }.build(),
        ProviderAdapter(this),
        u_2(
            appContext,
            "https://coach-api.example/api/coach-svc",
        ),
    )
    /**
     * Shares baseHttpClient's timeout with redirects disabled, plus a CallCancelListener and
     * RequestInterceptor bound to this session; every chat and TTS call here goes through it.
     */
    @JvmField val httpClient = baseHttpClient.newBuilder().apply {
        followRedirects(false)
        followSslRedirects(false)
        eventListener(CallCancelListener(1, this@VoiceCoachSession))
        addInterceptor(RequestInterceptor(2, this@VoiceCoachSession))
    }.build()
    /**
     * Registered with AudioStateRegistry by startSession and removed by disposeSession.
     */
    @JvmField val busyListener = ResultCallback3(2, this)

    /**
     * Returns the new request, or null when the intercom is taken, the store refuses to begin, or
     * the stored scope JSON is invalid. The intercom check runs before and again after
     * busyListener is added, so an audio session that became active between the two is still
     * caught; only the first path tells the UI intercom_busy.
     */
    fun startSession(): SpeechRequest? {
        // Another audio session currently owns the intercom.
        if (AudioStateRegistry.isActive()) {
            val callback = uiCallback
            disposeSession()
            callback?.let {
                (it.activity as RunActivity).runOnUiThread(
                    RunResultRunnable(it, it.holder as SpeechRequest, "intercom_busy", 0),
                )
            }
            return null
        }
        AudioStateRegistry.addListener(busyListener)
        if (AudioStateRegistry.isActive()) {
            disposeSession()
            return null
        }
        val sessionManager = SessionManager(appContext)
        val token = sessionManager.getToken()
        val userKey = AppSupport.resolveUserKey(sessionManager.getUserId(), token)
        // begin is handed the user key and token read now; isSessionCurrent later re-reads both
        // and asks matches to compare them with this request.
        val request = sessionStore.begin(userKey, token) ?: return null
        accountKey = sessionManager.getClientEpoch()
        locale = RelayHelpers.currentLocaleTag()
        activityType = activityState.status
        ended = false
        activitySessionId = sessionId
        try {
            // The stored root keeps its other keys while indoor_experience is replaced by the
            // whitelisted copy, or removed when buildIndoorExperience returns null.
            val storedExperience = JSONObject(indoorExperienceJson)
            val indoorExperience = buildIndoorExperience(
                storedExperience,
                activityState,
                activitySessionId,
            )
            storedExperience.remove("indoor_experience")
            if (indoorExperience != null) {
                storedExperience.put("indoor_experience", indoorExperience)
            }
            indoorContext = CoachContext(
                activityState.status,
                "during",
                activitySessionId,
                storedExperience,
            )
        } catch (e: JSONException) {
            // An error here ends the start after begin already handed out a request.
            reportError(request, uiCallback, "chat_scope_invalid")
            return null
        } catch (e: IllegalArgumentException) {
            reportError(request, uiCallback, "chat_scope_invalid")
            return null
        }
        sessionMetrics = IdentitySnapshot(RelayCallback(this, sessionManager, token))
        // Must run before activeRequest is set: resetSession ends the previous active request, and
        // running it later would end the new one.
        resetSession()
        // The registry is shared by all sessions; listeners hear true only on the change from
        // empty to non-empty, and one listener throwing a RuntimeException does not stop the rest.
        val shouldNotify = synchronized(SessionRegistry.activeSessions) {
            val wasEmpty = SessionRegistry.activeSessions.isEmpty()
            SessionRegistry.activeSessions.add(request)
            wasEmpty
        }
        if (shouldNotify) {
            SessionRegistry.listeners.forEach { listener ->
                try {
                    (listener as ResultListener).onResult(true)
                } catch (e: RuntimeException) {
                }
            }
        }
        activeRequest = request
        return request
    }

    /**
     * Full teardown: after this the session no longer hears intercom changes, its store is reset,
     * and no posted timeout or TTS task can fire.
     */
    fun disposeSession() {
        AudioStateRegistry.listeners.remove(busyListener)
        sessionStore.reset()
        mainHandler.removeCallbacksAndMessages(null)
        resetSession()
        uiCallback = null
    }

    /** The live numbers of the run screen, as its broadcast handler passes them. */
    fun update(distance: Double, heartRate: Int, duration: Long, type: String?, indoor: Boolean) =
        updateActivityState(distance, heartRate, duration, type, indoor)

    /**
     * Sanitises the live numbers before storing them. Any type but stationary becomes outdoor.
     * Distance must be finite and within 0..500000, duration within 0..86400, else 0; heart rate
     * outside 20..240 becomes null. Example: distance NaN, duration 90000, heart rate 250 stores
     * 0.0, 0 and null.
     */
    fun updateActivityState(
        distance: Double,
        heartRate: Int,
        duration: Long,
        type: String?,
        indoor: Boolean,
    ) {
        val status = if ("stationary" == type) "stationary" else "outdoor"
        val safeDistance = if (distance.isFinite() && distance in 0.0..500_000.0) distance else 0.0
        val safeDuration = if (duration in 0L..86_400L) duration else 0L
        val safeHeartRate = heartRate.takeIf { it in 20..240 }
        activityState = RunStartParams(
            status,
            indoor,
            safeDistance,
            safeDuration,
            safeHeartRate,
        )
    }

    /** The glasses-audio capture flow's names: a request still current, and ending or dropping one. */
    fun isRequestActive(request: SpeechRequest): Boolean = isSessionCurrent(request)

    fun endRequest(request: SpeechRequest?) = endSession(request)

    /** Forgets the binding waiting for glasses audio and its timeout. */
    fun clearPendingState() {
        // Unlike resetSession this neither stops a running recording nor touches the call, player
        // or TTS.
        cancelPendingTimeout()
        pendingBinding = null
    }

    /** Drops the question under way: its waiting binding, its call and its session. */
    fun abandon() {
        // Read first so endSession still receives the request that was active when abandon began.
        val request = activeRequest
        clearPendingState()
        pendingCall?.cancel()
        pendingCall = null
        endSession(request)
    }

    fun resetSession() {
        cancelPendingTimeout()
        // The binding is cleared before the recording is stopped, so anything seeing
        // pendingBinding during the stop finds it null.
        val pendingDevice = pendingBinding
        pendingBinding = null
        pendingDevice?.let { device ->
            val recording = HudSessionManager.provider
                .obtain(appHolder.owner.appContext)
                .micMonitor
            val current = recording.current
            // Identity check, so a recording started for a different binding is left running.
            if (current != null && current.device === device) {
                recording.stop(current, "眼镜提问已取消")
            }
        }
        destroyRecognizer(speechRecognizer)
        pendingCall?.cancel()
        pendingCall = null
        releasePlayer()
        stopTts()
        // Last step, after audio and network work is cancelled; removes the active request from
        // SessionRegistry.
        endSession(activeRequest)
    }

    fun destroyRecognizer(recognizer: SpeechRecognizer?) {
        // Only the recognizer still held in the field is destroyed; a stale reference passed in
        // does nothing. The field is cleared before cancel and destroy so their failures cannot
        // leave it set.
        if (speechRecognizer !== recognizer || recognizer == null) return
        speechRecognizer = null
        try {
            recognizer.cancel()
        } catch (e: Exception) {
        }
        try {
            recognizer.destroy()
        } catch (e: Exception) {
        }
    }

    fun cancelPendingTimeout() {
        pendingTimeoutTask?.let {
            mainHandler.removeCallbacks(it)
            pendingTimeoutTask = null
        }
    }

    /**
     * endSession runs first, so the registry entry goes away even when no message is shown. The UI
     * gets the message only while the request is still current and sessionStore.complete accepts
     * it.
     */
    fun reportError(
        request: SpeechRequest,
        callback: RideProgressRenderer?,
        message: String,
    ) {
        endSession(request)
        if (!isSessionCurrent(request)) return
        if (!sessionStore.complete(request, request.owner, request.token)) return
        callback?.let {
            (it.activity as RunActivity).runOnUiThread(
                RunResultRunnable(it, it.holder as SpeechRequest, message, 0),
            )
        }
    }

    fun handlePlaybackError(request: SpeechRequest) {
        // Captured before endSession clears activeRequest; the toast and UI message need the
        // request to have been the active one.
        val shouldRetryText = activeRequest === request
        endSession(request)
        if (shouldRetryText && isSessionCurrent(request)) {
            val phase = synchronized(sessionStore) { sessionStore.phase }
            // Only in store phase 4 does a playback failure produce the toast and the
            // audio_playback_unavailable result; other phases end quietly.
            if (phase == 4) {
                Toast.makeText(
                    appContext,
                    LanguageText.getPresentation(locale, "audio_unavailable"),
                    Toast.LENGTH_SHORT,
                ).show()
                uiCallback?.let {
                    (it.activity as RunActivity).runOnUiThread(
                        RunResultRunnable(it, it.holder as SpeechRequest, "audio_playback_unavailable", 0),
                    )
                }
            }
        }
    }

    /**
     * No-op for null or for any request other than activeRequest, so late callbacks from an older
     * request cannot end the current one.
     */
    fun endSession(request: SpeechRequest?) {
        request ?: return
        if (activeRequest !== request) return
        activeRequest = null
        // Listeners hear false only when this removal empties the registry; a request already
        // removed does not notify.
        val shouldNotify = synchronized(SessionRegistry.activeSessions) {
            SessionRegistry.activeSessions.remove(request) &&
                SessionRegistry.activeSessions.isEmpty()
        }
        if (shouldNotify) {
            SessionRegistry.listeners.forEach { listener ->
                try {
                    (listener as ResultListener).onResult(false)
                } catch (e: RuntimeException) {
                }
            }
        }
    }

    /**
     * Re-reads SessionManager on every call, so logging out, switching account, a new client
     * epoch, a sport change or a new session id between steps makes an in-flight request stale.
     */
    fun isSessionCurrent(request: SpeechRequest): Boolean {
        if (AudioStateRegistry.isActive()) return false
        val preferences = SessionManager(appContext)
        val token = preferences.getToken()
        return preferences.getClientEpoch() == accountKey &&
            activityType != null &&
            activityType == CoachHelpers.getCurrentSportMode(appContext) &&
            activitySessionId == sessionId &&
            sessionStore.matches(
                request,
                AppSupport.resolveUserKey(preferences.getUserId(), token),
                token,
            )
    }

    // Ages the last power sample; samples five seconds old or older are reported as unavailable.
    fun updatePowerAge(ageNow: Long, experience: JSONObject) {
        val ageBefore = experience.optLong("power_age_ms", 0L)
        // The last clause is ageBefore + ageNow >= 5000 compared without forming the sum; ageNow
        // is already known to be below 5000 there. Example: 3000 stored plus 1500 gives 4500; 3000
        // plus 2500 marks power unavailable and stores 5000.
        if (ageNow < 0L || ageBefore < 0L || ageNow >= 5_000L || ageBefore >= 5_000L - ageNow) {
            experience.put("power_watts", JSONObject.NULL)
                .put("power_source", "unavailable")
                .put("telemetryFresh", false)
                .put("power_age_ms", 5_000L)
            return
        }
        experience.put("power_age_ms", ageBefore + ageNow)
    }

    /**
     * Only indoor cycling or rowing scopes are refreshed; anything else keeps the context from
     * startSession unchanged.
     */
    fun refreshIndoorContext(params: RunStartParams?) {
        val context = indoorContext ?: return
        if (!params!!.gpsEnabled || params.status !in listOf("cycling", "rowing")) {
            return
        }
        val scope = context.toContextJson()
        val experience = buildIndoorExperience(
            JSONObject(indoorExperienceJson),
            params,
            activitySessionId,
        )
        // No valid indoor experience any more, so the scope keeps its other keys but loses
        // indoor_experience.
        if (experience == null) {
            scope.remove("indoor_experience")
            indoorContext = CoachContext(
                activityType,
                "during",
                activitySessionId,
                scope,
            )
            return
        }
        val now = SystemClock.elapsedRealtime()
        val sampleAt = powerSampleTimeMillis
        // The age is measured from the stored sample time; with no sample, -1 makes updatePowerAge
        // mark power unavailable.
        updatePowerAge(if (sampleAt < 0L) -1L else now - sampleAt, experience)
        scope.put("indoor_experience", experience)
        indoorContext = CoachContext(activityType, "during", activitySessionId, scope)
    }

    /**
     * Each step swallows its own exception so a failed release still deletes the file and clears
     * both fields.
     */
    fun releasePlayer() {
        mediaPlayer?.let {
            try {
                it.release()
            } catch (e: Exception) {
            }
            mediaPlayer = null
        }
        audioFile?.let {
            try {
                it.delete()
            } catch (e: Exception) {
            }
            audioFile = null
        }
    }

    /**
     * Fields are cleared before the engine is stopped, so a later speakWithLocalTts builds a new
     * engine and a pending timeout cannot fire for this one.
     */
    fun stopTts() {
        ttsTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        ttsTimeoutTask = null
        val engine = tts
        tts = null
        ttsRequest = null
        ttsUtteranceId = null
        ttsDeadlineMillis = 0L
        engine?.let {
            try {
                it.stop()
            } catch (e: RuntimeException) {
            }
            try {
                it.shutdown()
            } catch (e: RuntimeException) {
            }
        }
    }

    companion object {
        /** The body type of the transcription request. */
        @JvmField
        val JSON_MEDIA_TYPE: okhttp3.MediaType = "application/json; charset=utf-8".toMediaType()

        /**
         * 15 s limit on the whole call; the other clients here are derived from this one by
         * newBuilder.
         */
        val baseHttpClient = OkHttpClient.Builder().apply {
                callTimeout(Duration.ofSeconds(15L).toMillis(), TimeUnit.MILLISECONDS)
            }.build()
        val jsonMediaType = "application/json".toMediaType()

        /**
         * Copies only a String present in the allowed list; other types, unknown values and
         * missing keys leave target unchanged.
         */
        fun copyAllowedString(
            source: JSONObject,
            target: JSONObject,
            key: String,
            vararg allowed: String,
        ) {
            val value = source.opt(key)
            if (value is String && value in allowed) target.put(key, value)
        }

        /**
         * Needs an actual JSON number, so a numeric string is skipped. The range is inclusive and
         * integer fields must have no fraction; they are stored as Long. Example: 120.0 stores
         * 120, while 120.5 or 3301 for remainingSeconds store nothing.
         */
        fun copyNumberInRange(
            source: JSONObject,
            target: JSONObject,
            key: String,
            min: Double,
            max: Double,
            integer: Boolean,
        ) {
            val value = source.opt(key) as? Number ?: return
            val number = value.toDouble()
            val valid = number.isFinite() && number in min..max &&
                (!integer || number % 1.0 == 0.0)
            if (valid) target.put(key, if (integer) number.toLong() else number)
        }

        /**
         * Returns null unless the run is flagged by gpsEnabled, the current session id equals the
         * stored activity_session_id, the status is cycling or rowing and matches the stored
         * machine, and mode is manual, dynamic or adventure. The result holds only whitelisted
         * keys with valid values; anything else in the stored object is dropped.
         */
        fun buildIndoorExperience(
            storedExperience: JSONObject?,
            params: RunStartParams?,
            currentSessionId: String?,
        ): JSONObject? {
            storedExperience ?: return null
            params ?: return null
            if (!params.gpsEnabled || currentSessionId == null) return null
            if (currentSessionId != storedExperience.optString("activity_session_id")) return null
            val activity = params.status ?: return null
            if (activity != "cycling" && activity != "rowing") return null
            val source = storedExperience.optJSONObject("indoor_experience") ?: return null
            if (activity != source.optString("machine")) return null
            val mode = source.optString("mode")
            if (mode !in listOf("manual", "dynamic", "adventure")) return null
            val output = JSONObject()
                .put("machine", activity)
                .put("mode", mode)
            copyAllowedString(
                source,
                output,
                "phase",
                "manual",
                "warmup",
                "work",
                "recovery",
                "cooldown",
                "finished",
            )
            copyNumberInRange(source, output, "remainingSeconds", 0.0, 3300.0, true)
            copyNumberInRange(source, output, "planActiveMillis", 0.0, 3_300_000.0, true)
            copyNumberInRange(source, output, "targetPowerWatts", 0.0, 1500.0, true)
            copyNumberInRange(
                source,
                output,
                "confirmedTargetPowerWatts",
                0.0,
                1500.0,
                true,
            )
            copyAllowedString(
                source,
                output,
                "controlStatus",
                "manual",
                "confirmed",
                "pending",
                "cooldown",
                "no_control",
                "target_only",
                "waiting_data",
                "waiting_effort",
                "paused",
                "disconnected",
            )
            // Only a JSON boolean true counts; strings such as "true" are read as false.
            val paused = source.opt("paused") == true
            val fresh = source.opt("telemetryFresh") == true
            output.put("paused", paused).put("telemetryFresh", fresh)
            copyNumberInRange(source, output, "power_age_ms", 0.0, 120_000.0, true)
            // Power is kept only while not paused, fresh and under 5000 ms old (a missing age
            // counts as 0), and only from the machine's FTMS source, or for cycling from
            // ble_cps_total with an age present. Otherwise power_watts is JSON null with source
            // unavailable.
            val expectedSource = if (activity == "rowing") {
                "rower_ftms"
            } else {
                "trainer_ftms"
            }
            val rawPowerSource = source.optString("power_source")
            val bleCpsTrainer = activity == "cycling" &&
                rawPowerSource == "ble_cps_total" &&
                output.has("power_age_ms")
            if (!paused && fresh && output.optLong("power_age_ms", 0L) < 5_000L &&
                (expectedSource == rawPowerSource || bleCpsTrainer)
            ) {
                copyNumberInRange(source, output, "power_watts", 0.0, 3000.0, false)
            }
            if (output.has("power_watts")) {
                output.put("power_source", rawPowerSource)
            } else {
                output.put("power_watts", JSONObject.NULL)
                    .put("power_source", "unavailable")
            }
            val challengePrefix = if (activity == "rowing") "rower_" else "bike_"
            // The challenge must belong to the current machine, so a rowing session never carries
            // a bike_ challenge.
            if (source.optString("challenge").startsWith(challengePrefix)) {
                copyAllowedString(
                    source,
                    output,
                    "challenge",
                    "bike_collect",
                    "bike_overtake",
                    "bike_chase",
                    "rower_buoys",
                    "rower_overtake",
                    "rower_wave",
                )
            }
            copyNumberInRange(source, output, "stageIndex", 0.0, 2.0, true)
            copyNumberInRange(source, output, "chapterLoop", 1.0, 999999.0, true)
            copyNumberInRange(
                source,
                output,
                "challengeRemainingSeconds",
                0.0,
                180.0,
                true,
            )
            copyNumberInRange(source, output, "collectedCount", 0.0, 3.0, true)
            // Range 3..3, so only a goal of exactly 3 is passed on.
            copyNumberInRange(source, output, "collectionGoal", 3.0, 3.0, true)
            copyNumberInRange(source, output, "pickupProgress", 0.0, 1.0, false)
            copyNumberInRange(source, output, "challengeProgress", 0.0, 1.0, false)
            copyNumberInRange(source, output, "rivalGapMeters", 0.0, 36.0, false)
            copyNumberInRange(source, output, "pursuerGapMeters", 0.0, 26.0, false)
            copyAllowedString(
                source,
                output,
                "challengeStatus",
                "active",
                "recovering",
            )
            copyNumberInRange(
                source,
                output,
                "recoveryRemainingSeconds",
                0.0,
                10.0,
                true,
            )
            copyAllowedString(
                source,
                output,
                "stageOutcome",
                "active",
                "succeeded",
                "incomplete",
            )
            copyAllowedString(
                source,
                output,
                "lastOutcome",
                "none",
                "succeeded",
                "incomplete",
            )
            copyNumberInRange(
                source,
                output,
                "points",
                0.0,
                Integer.MAX_VALUE.toDouble(),
                true,
            )
            return output
        }

        fun buildChatPayload(
            message: String?,
            params: RunStartParams?,
        ): JSONObject {
            // Null params fall back to an empty outdoor-less snapshot, so status is null and only
            // indoor false is sent.
            val safeParams = params ?: RunStartParams(null, false, 0.0, 0L, null)
            val text = message.orEmpty()
            // Cut to the first 500 UTF-16 chars; a 620-char message keeps its first 500.
            val safeMessage = if (text.length > 500) text.substring(0, 500) else text
            return JSONObject()
                .put("text", safeMessage)
                .put("voice", "male_coach")
                .put("activity_type", safeParams.status)
                .apply {
                    safeParams.sessionId?.let { put("mode", it) }
                    put("indoor", safeParams.gpsEnabled)
                    // Distance and duration are sent only when positive, heart rate only when not
                    // null.
                    if (safeParams.distance > 0.0) put("distance_m", safeParams.distance)
                    if (safeParams.startedAtMs > 0L) {
                        put("duration_s", safeParams.startedAtMs)
                    }
                    safeParams.heartRateLimit?.let { put("current_hr", it) }
                }
        }

        @JvmStatic
        fun sendTranscript(
            session: VoiceCoachSession,
            transcript: String?,
            params: RunStartParams?,
            request: SpeechRequest,
            callback: RideProgressRenderer?,
        ) {
            // Steps run in order: stale request ends quietly; blank transcript reports
            // no_transcript; a reply the store rejects stops silently; otherwise the transcript is
            // shown (type 1) and the run screen may answer locally. Only when it gives no answer
            // does the chat request go out.
            when {
                !session.isSessionCurrent(request) -> {
                    session.endSession(request)
                    return
                }
                // Trims every char up to space, so control-only input counts as blank.
                transcript == null || transcript.trim { it <= ' ' }.isEmpty() ->
                    session.reportError(request, callback, "no_transcript")

                !session.sessionStore.recordReply(
                    request,
                    request.owner,
                    request.token,
                    transcript,
                ) -> return

                else -> {
                    callback?.let {
                        (it.activity as RunActivity).runOnUiThread(
                            RunResultRunnable(
                                it,
                                it.holder as SpeechRequest,
                                transcript,
                                1,
                            ),
                        )
                    }
                    // Checked again after each step that can change state, because the UI post and
                    // store updates may coincide with an account, sport or session change.
                    if (!session.isSessionCurrent(request)) {
                        session.endSession(request)
                        return
                    }
                    val command: String?
                    if (callback == null) {
                        command = null
                    } else {
                        val activity = callback.holder as SpeechRequest
                        val renderer = callback.activity as RunActivity
                        // When the screen cannot take the session, the busy text becomes the reply
                        // and is spoken; a null from resolveLocalReply falls through to the server
                        // chat.
                        command = if (renderer.tryAttachSession(activity)) {
                            renderer.resolveLocalReply(
                                transcript,
                                callback.paintOrPanel as String,
                                callback.pathOrSummary as String,
                            )
                        } else {
                            renderer.getString(
                                R.string.run_speech_busy,
                            )
                        }
                    }
                    if (command != null) {
                        if (!session.isSessionCurrent(request) ||
                            !session.sessionStore.recordResult(
                                request,
                                request.owner,
                                request.token,
                                command,
                            )
                        ) {
                            return
                        }
                        callback?.let {
                            (it.activity as RunActivity).runOnUiThread(
                                DispatchTask(
                                    it,
                                    it.holder as SpeechRequest,
                                    command,
                                    it.boundsOrPayload as String,
                                    5,
                                ),
                            )
                        }
                        // The local answer is spoken like a server reply, through requestTts.
                        if (session.isSessionCurrent(request)) {
                            session.requestTts(command, request)
                        } else {
                            session.endSession(request)
                        }
                        return
                    }
                    try {
                        if (!session.isSessionCurrent(request)) {
                            session.endSession(request)
                            return
                        }
                        // Local guest tokens are refused before any network call.
                        if ("guest-local" == request.token) {
                            session.reportError(request, callback, "chat_401")
                            return
                        }
                        val payload = buildChatPayload(transcript, params)
                        session.locale?.let { payload.put("locale", it) }
                        session.activitySessionId?.let {
                            payload.put("activity_session_id", it)
                        }
                        // Refreshed first so the power age and context tag reflect this moment;
                        // the refreshed scope is then filtered again, and a null result sends no
                        // indoor_experience.
                        session.refreshIndoorContext(params)
                        val experience = buildIndoorExperience(
                            session.indoorContext?.toContextJson(),
                            params,
                            session.activitySessionId,
                        )
                        experience?.let { payload.put("indoor_experience", it) }
                        val builder = Request.Builder()
                        builder.url(session.chatOnceUrl)
                        builder.tag(
                            IdentitySnapshot::class.java,
                            session.sessionMetrics,
                        )
                        builder.tag(
                            CoachContext::class.java,
                            session.indoorContext,
                        )
                        builder.method(
                            "POST",
                            payload.toString().toRequestBody(jsonMediaType),
                        )
                        // The indoor tag records the sent experience with the elapsed-realtime
                        // send time.
                        if (experience != null) {
                            builder.tag(
                                IndoorExperienceTag::class.java,
                                IndoorExperienceTag(
                                    session,
                                    request,
                                    experience.toString(),
                                    SystemClock.elapsedRealtime(),
                                ),
                            )
                        }
                        builder.header("Authorization", "Bearer ${request.token}")
                        val call = session.httpClient.newCall(builder.build())
                        // Stored before enqueue so abandon and resetSession can cancel it while in
                        // flight.
                        session.pendingCall = call
                        call.enqueue(RelayCallback(session, request, callback, 3))
                    } catch (error: Exception) {
                        // Any failure while building or enqueuing, including JSON errors, is
                        // reported as build.
                        error.message
                        session.reportError(
                            request,
                            callback,
                            "build",
                        )
                    }
                }
            }
        }

        @JvmStatic
        fun playBase64Audio(
            session: VoiceCoachSession,
            encodedAudio: String,
            request: SpeechRequest,
        ) {
            // Releases the previous player and file first, so one answer plays at a time. A bad or
            // empty Base64 payload throws, which releases the player and goes to
            // handlePlaybackError.
            if (!session.isSessionCurrent(request)) {
                session.endSession(request)
                return
            }
            try {
                session.releasePlayer()
                val bytes = Base64.decode(encodedAudio, 0)
                require(bytes.isNotEmpty()) { "empty audio" }
                // Sequence plus nanoTime keeps file names distinct across requests and repeats.
                val file = java.io.File(
                    session.appContext.cacheDir,
                    "voice_chat_${request.sequence}_${System.nanoTime()}.mp3",
                )
                session.audioFile = file
                file.outputStream().use { it.write(bytes) }
                val player = MediaPlayer()
                session.mediaPlayer = player
                player.setDataSource(file.absolutePath)
                player.setOnCompletionListener(
                    PlaybackCompletionListener(session, request),
                )
                player.setOnErrorListener(PlaybackErrorListener(session, request))
                player.setOnPreparedListener(PreparedListener(session, 1, request))
                // Prepared off the caller's thread; completion, error and prepared events go to
                // the listeners bound to this request.
                player.prepareAsync()
            } catch (error: Exception) {
                session.releasePlayer()
                session.handlePlaybackError(request)
            }
        }

        @JvmStatic
        fun isVoiceForLocale(
            voice: Voice?,
            requestedLocale: String?,
        ): Boolean {
            // Locales other than zh-CN are delegated; null and zh-CN both use the checks below.
            if (requestedLocale != null && "zh-CN" != requestedLocale) {
                return CoachHelpers.voiceMatchesLanguage(voice, requestedLocale)
            }
            // Accepts only installed offline voices in zh or cmn, with no country or CN, and not
            // in the Hant script. Example: zh-TW fails on country, zh with script Hant fails on
            // script.
            if (voice == null || voice.isNetworkConnectionRequired) return false
            val voiceLocale = voice.locale ?: return false
            val features = voice.features
            if (features == null || features.contains("notInstalled")) return false
            val language = voiceLocale.language
            return ("zh" == language || "cmn" == language) &&
                (voiceLocale.country.isEmpty() ||
                    "CN" == voiceLocale.country) &&
                !"Hant".equals(voiceLocale.script, ignoreCase = true)
        }
    }

    fun requestTts(reply: String, request: SpeechRequest) {
        if (!isSessionCurrent(request)) {
            endSession(request)
            return
        }
        // Unsupported locales skip the server and speak on the device.
        if (!CoachHelpers.isSupportedLocale(locale)) {
            speakWithLocalTts(reply, request)
            return
        }
        try {
            // The text goes through RunShareHelper.prefixAiCoach for this locale before being
            // sent.
            val payload = JSONObject()
                .put("text", RunShareHelper.prefixAiCoach(reply, locale))
                .put("voice", "male_coach")
            locale?.let { payload.put("locale", it) }
            val builder = Request.Builder()
            builder.url(ttsUrl)
            builder.header("Authorization", "Bearer ${request.token}")
            builder.method("POST", payload.toString().toRequestBody(jsonMediaType))
            val call = httpClient.newCall(builder.build())
            pendingCall = call
            call.enqueue(RelayCallback(this, reply, request, 1))
        } catch (e: Exception) {
            // Any failure building or enqueuing the server request falls back to device speech.
            speakWithLocalTts(reply, request)
        }
    }

    fun speakWithLocalTts(reply: String, request: SpeechRequest) {
        // Also requires the request to be the active one, so speech never starts for a request
        // ended elsewhere.
        if (!isSessionCurrent(request) || activeRequest !== request) {
            endSession(request)
            return
        }
        if (ttsRequest === request && tts != null) return
        stopTts()
        ttsRequest = request
        ttsDeadlineMillis = SystemClock.elapsedRealtime() + 5_000L
        // The init listener is created before the engine exists, so it gets this array, filled
        // right after construction.
        val engineRef = arrayOfNulls<TextToSpeech>(1)
        try {
            val engine = TextToSpeech(
                appContext,
                SpeechInitListener(this, engineRef, request, reply, 1),
            )
            engineRef[0] = engine
            tts = engine
            val timeout = SpeechStateRunnable(
                this,
                engine,
                request,
                0,
            )
            ttsTimeoutTask = timeout
            // First posted 200 ms after the engine is created; ttsDeadlineMillis holds the 5 s
            // limit.
            mainHandler.postDelayed(timeout, 200)
        } catch (e: RuntimeException) {
            // A failing engine constructor is treated like a playback failure after its state is
            // cleared.
            stopTts()
            handlePlaybackError(request)
        }
    }
}
