/*
 * Links the current app user's recording to a watch app session, and decides which watch messages
 * and hellos belong to that session. start() runs on the main thread: it fixes the owner and
 * token, may restore the watch app id from per-user preferences, then builds a SessionController
 * and installs its MessageForwarder on JaldaRenManager. isReady() rechecks owner, token and device
 * state on every gate. The app id, helloId and helloTracker are read and written under lock, and
 * reset() clears all state before start() rebuilds it.
 */
package app.jaldaren.session

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.achievements.AppSupport
import app.plan.SyncEvent
import app.session.SessionManager as AppSessionManager
import app.status.RecordingStatusFunction
import app.task.ActivityResultCallback
import app.task.SessionCallback
import app.workout.CoachHelpers
import app.workout.OwnerScheduleStore
import com.example.relay_apk.run.RunRecordingService
import com.garmin.android.connectiq.IQDevice
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class SessionManager(
    val context: Context,
    val recording: OwnerScheduleStore,
    val jaldaRenManager: RecordingStatusFunction,
) {
    @JvmField val handler = Handler(Looper.getMainLooper())
    val deviceManager = JaldaRenManager.getInstance(context)
    /**
     * Guards appUuid, helloId and helloTracker so that message checks and hello tracking see them
     * change together.
     */
    val lock = Any()
    val helloTracker = HeartRateTracker()

    @Volatile var owner: String? = null

    @Volatile var ownerToken: String? = null

    @Volatile var appUuid: String? = null

    @Volatile var helloId: String? = null

    @Volatile var session: SessionController? = null

    var lastSport: String? = null
    var lastDevice: String? = null
    var restored: Boolean = false
    var listener: MessageForwarder? = null
    /** The watch app whose message is being handled, set only while handleIncoming runs. */
    @Volatile var handlingAppId: String? = null

    // Accepts a session message only for protocol 1 and an activity type matching the current recording.
    fun acceptsSessionMessage(deviceAppUuid: String, message: JSONObject): Boolean =
        synchronized(lock) {
            // The message must come from the allowed app id already chosen, and carry the current
            // helloId and the active session nonce as sessionId; any miss returns false.
            if (isReady() &&
                deviceAppUuid in listOf(DEFAULT_APP_UUID, ALT_APP_UUID) &&
                deviceAppUuid == appUuid &&
                helloId != null &&
                message.optString("helloId") == helloId
            ) {
                if (session?.sessionState?.getActiveNonce() != null) {
                    if (message.optString("sessionId") == session?.sessionState?.getActiveNonce()) {
                        // For running or cycling, a message with no activityType is accepted; for
                        // other sports it is rejected, since optString yields "" and "" never
                        // equals the session key. For example, with key "hiking" and no
                        // activityType, both sides of the && are true, so the result is false.
                        !(message.optInt("sessionProtocol") != 1 ||
                            !isActivityAllowed((recording.store as RunRecordingService).sessionKey) ||
                            (message.has("activityType") ||
                                (recording.store as RunRecordingService).sessionKey !in listOf("running", "cycling")) &&
                            message.optString("activityType") != (recording.store as RunRecordingService).sessionKey)
                    } else {
                        false
                    }
                } else {
                    false
                }
            } else {
                false
            }
        }

    /**
     * Returns false when there is no current user. Returns true without rebuilding when a session
     * exists for the same owner and token; otherwise it rebuilds everything. check() throws if
     * this is called off the main looper.
     */
    fun start(): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        val sessionManager = AppSessionManager(context)
        val currentUser = AppSupport.currentUserKey(sessionManager)
        if (currentUser == null) return false
        if (session != null &&
            currentUser == owner &&
            CoachHelpers.isSameNonBlank(ownerToken, sessionManager.getToken())
        ) {
            return true
        }

        // Clears the previous session first, so its listener and queued handler work cannot act
        // for the new owner.
        reset()
        owner = currentUser
        ownerToken = sessionManager.getToken()
        require(AppSupport.isGuestOrLocalUser(currentUser)) { "invalid recorder owner" }

        // Each user gets a separate preferences file, with ':' in the key replaced by '_'.
        val prefs =
            context.getSharedPreferences(
                "owner_v1_fpsr_garmin_session_${currentUser.replace(':', '_')}",
                Context.MODE_PRIVATE,
            )
        val persisted = readSavedState(prefs)
        val store = recording.store as RunRecordingService
        // Restores the app id only when the saved record matches the live recording on localId
        // against elapsedMs, start time and sport. For example, a saved localId of 5000 matches
        // only while store.elapsedMs is exactly 5000.
        if (recording.canFinalize() &&
            store.elapsedMs > 0 &&
            persisted != null &&
            persisted.optLong("localId", -1L) == store.elapsedMs &&
            persisted.optLong("startedAt", -1L) == store.startTime &&
            persisted.optString("sport") == store.sessionKey
        ) {
            val deviceId = persisted.optString("deviceId")
            val separator = deviceId.indexOf(':')
            // The saved deviceId needs a ':' after at least one character, and the text after the
            // first ':' must be one of the two known app ids.
            if (separator > 0 && SyncEvent.isValidNonce(deviceId)) {
                val restoredUuid = deviceId.substring(separator + 1)
                if (restoredUuid == DEFAULT_APP_UUID || restoredUuid == ALT_APP_UUID) {
                    appUuid = restoredUuid
                    restored = true
                }
            }
        }

        val coordinator =
            SessionController(
                seed = UUID.randomUUID().toString(),
                host = SessionCallback(this),
                storage = SessionCallback(prefs, 28, this),
                tracker = ActivityResultCallback(7, this),
            )
        session = coordinator
        val messageListener = MessageForwarder(this, coordinator)
        listener = messageListener
        // Swaps in the new listener under the device manager's monitor. When devices are already
        // known, their apps are registered again so messages reach the new forwarder.
        synchronized(deviceManager) {
            deviceManager.appMessageListeners.replace(messageListener)
            if (deviceManager.ready) {
                @Suppress("UNCHECKED_CAST")
                for (device in deviceManager.devices as CopyOnWriteArrayList<IQDevice>) {
                    deviceManager.registerDeviceApps(device)
                }
            }
        }

        if (!deviceManager.ready) {
            deviceManager.initialize()
        } else {
            deviceManager.refreshDevices()
        }
        return true
    }

    /**
     * Detaches the listener only if it is still the installed one, so a listener installed later
     * is not removed. It then blocks the old controller and drops its pending start.
     */
    fun reset() {
        listener?.let {
            val listeners = deviceManager.appMessageListeners
            synchronized(listeners) {
                if (listeners.value === it) {
                    listeners.replace(null)
                }
            }
        }
        session?.apply {
            blocked = true
            pendingStart = null
            pendingOwner = null
        }
        listener = null
        session = null
        owner = null
        ownerToken = null
        lastSport = null
        lastDevice = null
        restored = false
        synchronized(lock) {
            appUuid = null
            helloId = null
            helloTracker.reset()
        }
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * True only while the saved owner is still the current user, the token still passes
     * isSameNonBlank, and the device manager is enabled.
     */
    fun isReady(): Boolean {
        val savedOwner = owner
        return savedOwner != null &&
            AppSupport.isCurrentUser(AppSessionManager(context), savedOwner) &&
            CoachHelpers.isSameNonBlank(ownerToken, AppSessionManager(context).getToken()) &&
            deviceManager.isEnabled
    }

    /**
     * Returns null when the hello is rejected, otherwise whatever helloTracker.acceptHeartRate
     * returns for the current time and the active nonce, which may be null.
     */
    fun trackHello(deviceAppUuid: String, hello: JSONObject): Long? {
        return synchronized(lock) {
            if (!isReady() ||
                deviceAppUuid != appUuid ||
                helloId == null ||
                hello.optString("helloId") != helloId ||
                (hello.has("activityType") &&
                    hello.optString("activityType") != (recording.store as RunRecordingService).sessionKey) ||
                ((recording.store as RunRecordingService).sessionKey in listOf("hiking", "trail_running") &&
                    (!isActivityAllowed((recording.store as RunRecordingService).sessionKey) ||
                        hello.optString("activityType") != (recording.store as RunRecordingService).sessionKey))
            ) {
                return null
            }
            helloTracker.acceptHeartRate(
                System.currentTimeMillis(),
                session?.sessionState?.getActiveNonce(),
                hello,
            )
        }
    }

    /**
     * False when no session exists, because the comparison is with true.
     */
    fun isActivityAllowed(sessionType: String): Boolean =
        isReady() && appUuid != null && helloId != null && session?.isSportSupported(sessionType) == true

    /**
     * Does nothing unless ready, recording is active and the host store can finalize. Without an
     * active nonce it restores the session; otherwise it resends the current state.
     */
    fun requestSync() {
        if (!isReady()) return
        val current = session ?: return
        if (!current.isRecordingActive() || !(current.host.store as OwnerScheduleStore).canFinalize()) return
        if (current.sessionState.getActiveNonce() == null) {
            current.restoreSession()
        } else {
            current.sendSessionState(null, false, null, null)
        }
    }

    /**
     * True only for the secondary app id, and only once it has a restored, pending or active
     * session.
     */
    val isSecondaryOwner: Boolean
        get() =
            isReady() &&
                appUuid == ALT_APP_UUID &&
                (restored || session?.pendingStart != null || session?.sessionState?.getActiveNonce() != null)

    companion object {
        private const val DEFAULT_APP_UUID = "YOUR_PRIMARY_JALDAREN_APP_UUID"
        private const val ALT_APP_UUID = "YOUR_SECONDARY_JALDAREN_APP_UUID"

        @JvmStatic
        fun readSavedState(preferences: SharedPreferences): JSONObject? =
            try {
                preferences.getString("state", null)?.let(::JSONObject)
            } catch (_: Exception) {
                null
            }
    }
}
