package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.session.SessionManager
import app.plan.DispatchingCallback
import com.qualerix.cxr.link.CXRLink
import com.qualerix.cxr.link.callbacks.ICXRSessionCbk
import com.qualerix.cxr.link.utils.CxrDefs
import org.json.JSONObject
import java.util.Locale

/**
 * The HUD session on the paired glasses: one process-wide instance holding the current link, the
 * coach/navigation session shown on the HUD, the layout state and the status text screens show.
 * Layout updates go to the glasses' custom view through the link.
 */
class HudSessionManager private constructor(context: Context) {

    /** Told whenever the HUD status (connection, session, message) changes. */
    fun interface StatusListener {
        fun onHudStatusChanged(manager: HudSessionManager)
    }

    /** When the HUD last confirmed an update; an update older than five seconds is overdue. */
    class HudTiming {
        @Volatile @JvmField var lastUpdateMs = 0L
        @Volatile @JvmField var sentAtMs = 0L

        fun markSent(now: Long) { if (sentAtMs == 0L) sentAtMs = now }
        fun markUpdated(now: Long) { lastUpdateMs = now; sentAtMs = 0L }
        fun isOverdue(now: Long): Boolean = sentAtMs > 0L && now - sentAtMs > 5_000L
        fun reset() { lastUpdateMs = 0L; sentAtMs = 0L }
    }

    @JvmField val context: Context = context.applicationContext
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val linkLock = Any()
    @Volatile @JvmField var link: CXRLink? = null
    @JvmField var hudState = RetryGate()
    @JvmField val viewState = LinkSessionGuard()
    /** The live generation of the glasses session, and the watchdog of the glasses link. */
    @JvmField val sessionTimer = SessionTimer(this)
    @JvmField val stateMachine = LinkStateMachine(this)
    @JvmField val routeMapState = RouteState()
    @JvmField val dataStore = TripState()
    @JvmField val timing = HudTiming()
    /** The update failures of the trip shown, cleared by a received update. */
    @JvmField val retryState = tianditu.DeviceHolder()
    /** The glasses microphone recording of a voice question (one at a time). */
    @JvmField val micMonitor = RecordingController(this)
    @JvmField var listener: StatusListener? = null
    /** The callback of the glasses photo request in flight (one at a time), or null. */
    @JvmField var dialog: Any? = null

    @Volatile @JvmField var linkConnected = false
    @Volatile @JvmField var viewReady = false
    @Volatile @JvmField var customViewOpened = false
    @Volatile @JvmField var initialConnect = true
    @Volatile @JvmField var needsRestart = false
    @JvmField var hintShown = false
    @JvmField var hintRequested = false
    @JvmField var recoveryScheduled = false
    @JvmField var sentPending = false
    @JvmField var iconUploadPending = false
    @JvmField var iconRejected = false
    @JvmField var iconMode = true
    @JvmField var textHudAllowed = true
    @JvmField var routeReady = false
    @JvmField var aiInterrupted = false
    @JvmField var wearing = true
    @JvmField var featureEnabled = true
    @JvmField var isNewLinkPending = false
    /** The timeout of the photo request in flight. */
    @JvmField var pendingHide: Runnable? = null
    /** Number of the latest photo request; a late image or failure of an older one is dropped. */
    @JvmField var closeCount = 0L
    @JvmField var activeView: String? = null
    @JvmField var activeRequest: Any? = null
    @JvmField var lastRequest: Any? = null

    /** Glasses battery level (0–100, -1 unknown), whether charging, and when it was read. */
    @Volatile @JvmField var heartRate = -1
    @Volatile @JvmField var boosted = false
    @Volatile @JvmField var heartRateAtMs = -1L

    @JvmField var statusMessage: String? = null
    /** Token and client epoch of the account the HUD link was authorized for, and the device. */
    @JvmField var lastUserId: String? = null
    @JvmField var lastDeviceId: String? = null
    @JvmField var deviceAddress: String? = null
    @Volatile @JvmField var sessionEpoch = 0L

    /** Owner and key of the session the HUD shows, its sport/route and last coach line. */
    @JvmField var sessionOwner: String? = null
    @JvmField var sessionKey: String? = null
    @JvmField var sessionSport: String? = null
    @JvmField var routeSessionId: String? = null
    @JvmField var routeId: String? = null
    @JvmField var coachText: String? = null
    @JvmField var navigationCue: NavigationCue? = null

    @JvmField val refreshTask: Runnable = HudRefreshTask(this, 0)
    @JvmField val hideRunnable: Runnable = CaptureStepTask(this, 6)
    @JvmField var pendingPowerPost: Runnable? = null
    private var pendingLayout: Runnable? = null

    val handler: Handler get() = mainHandler

    /** The recording service's live numbers of a run (fpsr.run.STATS on the app's bus, each second). */
    private val runStats = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) = onRunStats(intent)
    }

    init {
        broadcast2.LocalBroadcastManager.getInstance(this.context).registerReceiver(runStats, IntentFilter("fpsr.run.STATS"))
    }

    // ---- state ----

    fun isLinked(): Boolean = link != null
    fun isConnected(): Boolean = link != null && linkConnected
    fun isConnecting(): Boolean = link != null && !linkConnected
    fun isReady(): Boolean = isConnected() && viewReady
    fun isAvailable(): Boolean = isReady() && featureEnabled
    fun isEnabled(): Boolean = featureEnabled
    fun isActive(): Boolean = isReady() && sessionKey != null
    fun isHudRunning(): Boolean = isReady() && customViewOpened
    fun isHudAcked(): Boolean = customViewOpened && !timing.isOverdue(SystemClock.elapsedRealtime())
    fun isMicrophoneAvailable(): Boolean = isReady() && wearing && !aiInterrupted

    /** Something to show: a session or a fresh trip payload. */
    fun isDataAvailable(now: Long): Boolean =
        sessionKey != null || dataStore.hasTrip() || dataStore.getPayloadIfFresh(now) != null

    fun getUserId(): String? = lastUserId
    fun getToken(): String? = lastDeviceId

    fun getStatusText(): String = statusMessage ?: when {
        isHudRunning() -> "HUD 显示中"
        isReady() -> "眼镜已连接"
        isConnecting() -> "正在连接眼镜…"
        else -> "眼镜未连接"
    }

    /** True while the authorization snapshot still belongs to the signed-in account and this link. */
    fun isSameSessionSnapshot(snapshot: TokenSession, now: Long, session: SessionManager): Boolean =
        snapshot.accountId == session.getToken() && snapshot.accountId == lastUserId &&
            now >= snapshot.createdAtElapsed && now - snapshot.createdAtElapsed <= 30_000L

    /**
     * Sends a battery report of the glasses to the coach service for the signed-in account's
     * glasses-agent binding; a report that fails is followed by the next one.
     */
    fun reportGlassesStatus(sample: SessionTimer.BatterySample) {
        val account = SessionManager(context)
        if (!account.isLoggedIn() || account.isGuest()) return
        val done = app.session.IdentityStore(0, app.sync.ResultRelay(app.session.CompletionListener { _, _ -> }, app.session.PendingRequest()))
        try {
            app.session.CoachApiClient.getInstance(account)
                .reportGlassesStatus(app.session.GlassesData(sample.generation, true, sample.level, sample.charging, sample.atMs), done)
        } catch (_: RuntimeException) {
        }
    }

    // ---- link ----

    /** Connects to the glasses with the stored authorization token. */
    fun connect(token: String, interactive: Boolean, resetRetries: Boolean, snapshot: Any?): Boolean {
        val session = SessionManager(context)
        val newLink = CXRLink(context)
        synchronized(linkLock) {
            link?.let { old -> try { old.disconnect() } catch (_: RuntimeException) {} }
            link = newLink
            sessionEpoch += 1L
            lastUserId = session.getToken()
            lastDeviceId = session.getClientEpoch()
            deviceAddress = token
            isNewLinkPending = interactive
        }
        if (resetRetries) hudState.reset()
        routeImageKey = null
        viewState.attach(newLink)
        linkConnected = false
        viewReady = false
        customViewOpened = false
        // The link reports to its callback under this link's epoch, and shows a custom view.
        val generation = synchronized(linkLock) { sessionEpoch }
        sessionTimer.start(generation)
        val linkCallback = GlassLinkCallback(newLink, this, generation)
        newLink.setCXRLinkCbk(linkCallback)
        // The glasses' HUD session starts when they show the view and ends when it or the link goes.
        // The flag and state tasks act only while this link is still the current one.
        newLink.configCXRSession(CxrDefs.CXRSession(CxrDefs.CXRSessionType.CUSTOMVIEW, null), object : ICXRSessionCbk {
            // The link is up: the HUD is enabled without error, and a restored link shows it again.
            override fun onSessionAvailable(reason: CxrDefs.CXRSessionReason) {
                mainHandler.post(FlagSetTask(linkCallback, true, this@HudSessionManager))
                mainHandler.post(StateSetTask(linkCallback, this@HudSessionManager, 1))
                mainHandler.post(SessionTask(newLink, this@HudSessionManager, generation))
            }
            override fun onSessionStart(reason: CxrDefs.CXRSessionReason) = markHudSession(newLink, true)
            // Screen off or the glasses' assistant: the HUD and the microphone stop.
            override fun onSessionPause(reason: CxrDefs.CXRSessionReason) {
                mainHandler.post(FlagSetTask(linkCallback, false, this@HudSessionManager))
            }
            override fun onSessionUnavailable(reason: CxrDefs.CXRSessionReason) {
                markHudSession(newLink, false)
                when (reason) {
                    // Another scene took the glasses over: the HUD is given up.
                    CxrDefs.CXRSessionReason.SESSION_SCENE_TAKEOVER -> mainHandler.post(FlagSetTask(linkCallback, this@HudSessionManager, true))
                    // The companion service went away: the link is in error until it comes back.
                    CxrDefs.CXRSessionReason.SESSION_LINK_DISCONNECT -> mainHandler.post(StateSetTask(linkCallback, this@HudSessionManager, 0))
                    else -> {}
                }
            }
        })
        val connected = try { newLink.connect(token) } catch (_: RuntimeException) { false }
        statusMessage = if (connected) null else "眼镜连接失败"
        notifyStatusChanged()
        return connected
    }

    private fun markHudSession(link: CXRLink, on: Boolean) = synchronized(viewState) {
        if (viewState.isCurrentLink(link)) { viewState.active = on; viewState.stopped = on }
    }

    /** Reconnects on the stored token when the signed-in account is still the one it was made for. */
    fun reconnectIfAllowed(token: String?): Boolean {
        val session = SessionManager(context)
        if (token.isNullOrEmpty() || !session.isLoggedIn() || session.isGuest()) return false
        if (lastUserId != null && lastUserId != session.getToken()) return false
        return connect(token, false, false, null)
    }

    fun reconnectLink(old: CXRLink, interactive: Boolean, resetRetries: Boolean) {
        if (link !== old) return
        val token = deviceAddress ?: return
        connect(token, interactive, resetRetries, null)
    }

    fun restartLink(old: CXRLink, interactive: Boolean, resetRetries: Boolean) =
        reconnectLink(old, interactive, resetRetries)

    /** Forgets the link, the session and all HUD state (sign-out, unbinding). */
    fun reset() {
        val old = synchronized(linkLock) { link.also { link = null; sessionEpoch += 1L } }
        try { old?.disconnect() } catch (_: RuntimeException) {}
        cancelPending(); cancelRefresh(); cancelPowerPost()
        recoveryScheduled = false
        linkConnected = false; viewReady = false; customViewOpened = false
        initialConnect = true; needsRestart = false; hintShown = false; hintRequested = false
        iconUploadPending = false; iconRejected = false
        lastUserId = null; lastDeviceId = null; deviceAddress = null
        clearSession()
        dataStore.reset(); routeMapState.reset(); timing.reset(); hudState.reset()
        routeImageKey = null
        heartRate = -1; boosted = false; heartRateAtMs = -1L
        statusMessage = null
        notifyStatusChanged()
    }

    // ---- session shown on the HUD ----

    /** Starts showing the owner's session; false when the HUD is not ready for it. */
    fun startSession(owner: String, key: String, sport: String): Boolean {
        if (!isReady()) return false
        sessionOwner = owner; sessionKey = key; sessionSport = sport
        coachText = null; navigationCue = null
        tryStartHud()
        return true
    }

    fun onSessionStart(owner: String, key: String, sport: String): Boolean = startSession(owner, key, sport)

    fun onRouteUpdate(owner: String, key: String, routeSession: String?, route: String?): Boolean {
        if (!isCurrentSession(owner, key)) return false
        if (route != routeId) routeExpanded = false
        routeSessionId = routeSession; routeId = route
        routeMapState.setRouteKey(route)
        requestLayout()
        return true
    }

    fun onNavigationStep(owner: String, key: String, cue: NavigationCue): Boolean {
        if (!isCurrentSession(owner, key)) return false
        navigationCue = cue
        requestLayout()
        return true
    }

    /** Shows a coach line ({"coachText": …}) for the owner's session. */
    fun onCoachText(owner: String, key: String, json: String) {
        if (!isCurrentSession(owner, key)) return
        coachText = try { JSONObject(json).optString("coachText", "") } catch (_: Exception) { return }
        requestLayout()
    }

    fun updateSession(owner: String, key: String, json: String) = onCoachText(owner, key, json)

    fun clearCoachState(owner: String, key: String) {
        if (!isCurrentSession(owner, key)) return
        coachText = null; navigationCue = null
        requestLayout()
    }

    /** A watch workout relayed to the HUD starts its session (RelayService's first sample). */
    fun prepareSession(owner: String, key: String, sport: String): Boolean = startSession(owner, key, sport)

    /**
     * Keeps a relayed watch sample (JSON) as the HUD's fresh trip payload and redraws; false when
     * the sample is not for the session shown, which ends the relay.
     */
    fun onActivityData(owner: String, key: String, sampleJson: String, extra: String?): Boolean {
        if (!keepPayload(owner, key, sampleJson)) return false
        requestLayout()
        return true
    }

    private fun keepPayload(owner: String, key: String, sampleJson: String): Boolean {
        if (!isCurrentSession(owner, key)) return false
        synchronized(dataStore) {
            dataStore.payload = sampleJson
            dataStore.payloadTime = SystemClock.elapsedRealtime()
        }
        return true
    }

    /**
     * The signed-in account's recorded run goes on the HUD while the glasses are ready and show no
     * other session, with its time, distance, pace and heart rate, and an indoor machine's power
     * while its reading is under 5 s old; the run's end ends it. The run is the HUD's trip of this
     * account on these glasses.
     */
    fun onRunStats(stats: Intent) {
        val owner = stats.getStringExtra("activity_owner") ?: return
        val key = stats.getStringExtra("activity_session_id") ?: return
        val state = stats.getStringExtra("state")
        if (state != "running" && state != "paused") {
            onSessionEnd(owner, key)
            return
        }
        if (owner != app.achievements.AppSupport.currentUserKey(SessionManager(context))) return
        val sport = stats.getStringExtra("sport_type") ?: "running"
        if (sessionKey == null && !startSession(owner, key, sport)) return
        deviceAddress?.let { dataStore.bindTrip(owner, it, sport) }
        val seconds = stats.getLongExtra("duration_s", 0L)
        val trip = JSONObject().put("activityType", sport).put("paused", state == "paused")
            .put("elapsed", String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
            .put("distance", String.format(Locale.ROOT, "%.2f", stats.getDoubleExtra("distance_m", 0.0) / 1000.0))
        val pace = stats.getIntExtra("pace_spkm", -1)
        if (pace > 0) trip.put("pace", String.format(Locale.ROOT, "%d:%02d", pace / 60, pace % 60))
        val speed = stats.getDoubleExtra("live_speed_kmh", -1.0)
        if (speed >= 0.0) trip.put("speedKmh", speed)
        val heartRate = stats.getIntExtra("last_hr", -1)
        if (heartRate > 0) trip.put("heartRate", heartRate)
        val power = stats.getIntExtra("power_watts", -1)
        val powerSource = stats.getStringExtra("power_source")
        val powerAt = stats.getLongExtra("power_observed_at_elapsed_ms", -1L)
        val fresh = power >= 0 && powerSource != null && stats.getLongExtra("power_age_ms", -1L) in 0L until 5_000L
        if (fresh) trip.put("powerWatts", power).put("powerSource", powerSource).put("powerObservedAtElapsedMs", powerAt)
        // A new power reading on the open view is drawn by its own poll, any other frame as usual.
        if (fresh && powerAt != lastPowerAtMs && isHudRunning()) {
            if (keepPayload(owner, key, trip.toString())) postPowerPoll(owner, powerSource!!, powerAt)
        } else {
            onActivityData(owner, key, trip.toString(), null)
        }
    }

    /** When the power reading last handed to the HUD was observed. */
    private var lastPowerAtMs = -1L

    /** A new power reading of the trip is drawn at once, unless a newer one or another link, view or account came first. */
    private fun postPowerPoll(serial: String, powerSource: String, observedAt: Long) {
        val current = link ?: return
        val address = deviceAddress ?: return
        lastPowerAtMs = observedAt
        cancelPowerPost()
        val task = PowerPollTask(this, current, viewState.currentGeneration(current), serial, address, powerSource, observedAt)
        pendingPowerPost = task
        mainHandler.post(task)
    }

    fun onSessionEnd(owner: String, key: String) {
        if (!isCurrentSession(owner, key)) return
        clearSession()
        dataStore.reset()
        closeHud()
        notifyStatusChanged()
    }

    fun matchesSession(owner: String?, key: String?): Boolean = isCurrentSession(owner, key)

    private fun isCurrentSession(owner: String?, key: String?): Boolean =
        owner != null && owner == sessionOwner && key == sessionKey

    private fun clearSession() {
        sessionOwner = null; sessionKey = null; sessionSport = null
        routeSessionId = null; routeId = null; coachText = null; navigationCue = null
        routeExpanded = false
    }

    fun requestSync() = requestLayout()

    fun findRoute(key: String?): String? = if (key != null && key == routeMapState.routeKey) routeId else null

    /** Whether the glasses show the session's route large (toggled from the settings screen). */
    @JvmField var routeExpanded = false

    /** The route shown for the owner's session, or null when that session has none. */
    fun getRouteSnapshot(owner: String?): RouteMapState? {
        val route = routeId
        if (owner == null || owner != sessionOwner || route == null) return null
        return RouteMapState(sessionKey, routeSessionId ?: "", route, routeExpanded, isHudRunning())
    }

    /** The store of the route display state (this manager). */
    val routeStore: HudSessionManager get() = this

    /** Toggles the large route view when the route shown is still the one the request saw. */
    fun submitRouteUpdate(owner: String, activitySessionId: String?, navigationId: String, routeId: String): Boolean {
        val current = getRouteSnapshot(owner) ?: return false
        if (!current.available || current.activitySessionId != activitySessionId ||
            current.navigationId != navigationId || current.routeId != routeId) return false
        routeExpanded = !routeExpanded
        return true
    }

    fun buildRouteKey(now: Long): String? = routeMapState.resolveRoute(now)

    // ---- HUD view ----

    /** Opens the HUD view once the glasses are ready and there is something to show. */
    fun tryStartHud() {
        if (!isReady() || !isDataAvailable(SystemClock.elapsedRealtime())) return
        if (!customViewOpened) openCustomView(iconMode && !iconRejected) else requestLayout()
    }

    fun tryRefreshHud(): Boolean {
        if (!isReady()) return false
        requestLayout()
        return true
    }

    fun openCustomView(withIcons: Boolean) {
        val current = link ?: return
        // The view's callbacks count for the view state's generation at this open.
        current.setCXRCustomViewCbk(DispatchingCallback(this, current, viewState.currentGeneration(current), -1L))
        val opened = try { current.customViewOpen(layoutJson(withIcons)) } catch (_: RuntimeException) { false }
        customViewOpened = opened
        if (opened) {
            timing.markSent(SystemClock.elapsedRealtime())
            if (!recoveryScheduled) { recoveryScheduled = true; mainHandler.post(refreshTask) }
        } else {
            statusMessage = "HUD 打开失败"
        }
        notifyStatusChanged()
    }

    /** Sends the current layout to the open HUD view. */
    fun updateHudLayout() {
        val current = link ?: return
        if (!customViewOpened || !isReady()) return
        synchronized(viewState) { viewState.awaitingUpdate = true }
        val sent = try { current.customViewUpdate(layoutJson(iconMode && !iconRejected)) } catch (_: RuntimeException) { false }
        if (sent) timing.markSent(SystemClock.elapsedRealtime()) else sentPending = true
    }

    fun closeHud() {
        cancelPending()
        if (customViewOpened) {
            try { link?.customViewClose() } catch (_: RuntimeException) {}
        }
        customViewOpened = false
        recoveryScheduled = false
        mainHandler.removeCallbacks(refreshTask)
    }

    /** Drops the icon layout after a failure and shows text only. */
    fun fallBackToText(message: String) {
        iconMode = false
        iconUploadPending = false
        statusMessage = message
        notifyStatusChanged()
    }

    fun stopStreaming() {
        try { link?.stopAudioStream() } catch (_: RuntimeException) {}
    }

    /**
     * Ends the photo request in flight and its timeout (a late image finds no request); with a message the
     * request failed, and its callback (the requesting screen) is told why.
     */
    fun dismissDialog(message: String?) {
        val pending = dialog ?: return
        dialog = null
        pendingHide?.let { mainHandler.removeCallbacks(it) }
        pendingHide = null
        if (message != null) {
            statusMessage = message
            (pending as? app.session.JsonCallback2)?.onError(message)
        }
        notifyStatusChanged()
    }

    /** The HUD's link epoch, taken by a save that must still match it later; 0 while no link was made. */
    fun takeSequence(): Long = synchronized(linkLock) { if (link != null) sessionEpoch else 0L }

    /** Drops the route card shown for a saved result (after durationMs, or on a timeout stamp). */
    fun onRouteCleared(durationMs: Long) {
        routeMapState.setRouteKey(null)
        requestLayout()
    }

    /**
     * Shows the saved indoor result's route card while the link epoch is still generation; gives how
     * long it is held (0 when the epoch moved on).
     */
    fun scheduleRouteSave(report: app.workout.VirtualRunReport, generation: Long): Long {
        if (generation != sessionEpoch) return 0L
        val routeKey = "run:${report.localRunId}"
        mainHandler.post {
            if (generation == sessionEpoch) { routeMapState.setRouteKey(routeKey); requestLayout() }
        }
        return ROUTE_RESULT_HOLD_MS
    }

    private fun requestLayout() {
        if (pendingLayout != null) return
        synchronized(viewState) { viewState.updatePending = true }
        val task = Runnable { pendingLayout = null; synchronized(viewState) { viewState.updatePending = false }; if (customViewOpened) updateHudLayout() else tryStartHud() }
        pendingLayout = task
        mainHandler.post(task)
    }

    private fun layoutJson(withIcons: Boolean): String {
        val cue = navigationCue
        val fields = hudFields()
        return JSONObject()
            .put("icons", withIcons)
            .put("sport", sessionSport ?: "")
            .put("title", if (fields.coach) coachText ?: "" else "")
            .put("route", routeId ?: "")
            .put("route_expanded", routeExpanded)
            .put("route_image", routeImage(cue))
            .put("maneuver", cue?.instruction ?: "")
            .put("remaining_m", cue?.distanceM?.takeIf { fields.remaining && it.isFinite() } ?: JSONObject.NULL)
            .put("units", if (fields.getUnitsKm()) "km" else "mi")
            .put("trip", tripShown(fields, dataStore.getPayloadIfFresh(SystemClock.elapsedRealtime())))
            .toString()
    }

    /** The key of the last route map the glasses were given. */
    private var routeImageKey: String? = null

    /**
     * The navigation cue's route drawn as the glasses' route map (large while expanded), handed to
     * the glasses as an icon when it changed; its key names it in the layout, "route_blank" without one.
     */
    private fun routeImage(cue: NavigationCue?): String {
        val route = cue?.segment ?: return "route_blank"
        val image = try {
            RouteImageRenderer.renderRoute(route, SystemClock.elapsedRealtime(), routeExpanded)
        } catch (_: RuntimeException) {
            return "route_blank"
        }
        if (image.key != routeImageKey) {
            val icons = org.json.JSONArray().put(JSONObject().put("name", image.key).put("data", image.base64))
            val sent = try { link?.customViewSetIcons(icons.toString()) == true } catch (_: RuntimeException) { false }
            if (!sent) return "route_blank"
            routeImageKey = image.key
        }
        return image.key
    }

    /** The HUD fields chosen on the settings screen (each shown until turned off), and its unit. */
    fun hudFields(): SportHudFields {
        val prefs = app.backup.OwnerPreferences.getScopedPreferences(context, "fpsr_settings")
        return SportHudFields(prefs.getBoolean("hud_distance", true), prefs.getBoolean("hud_time", true),
            prefs.getBoolean("hud_heart", true), prefs.getBoolean("hud_remaining", true),
            prefs.getBoolean("hud_speed", true), prefs.getBoolean("hud_coach", true), prefs.getBoolean("units_km", true))
    }

    /** The trip payload without the values of the fields turned off. */
    private fun tripShown(fields: SportHudFields, payload: String?): String {
        if (payload == null) return ""
        val trip = try { JSONObject(payload) } catch (_: Exception) { return payload }
        val hidden = ArrayList<String>()
        if (!fields.distance) hidden += listOf("distance", "distanceM", "distanceMeters")
        if (!fields.time) hidden += listOf("elapsed", "elapsedSec")
        if (!fields.getHeart()) hidden += listOf("heartRate", "heartZone")
        if (!fields.speed) hidden += listOf("pace", "speedKmh", "sensorSpeedKmh")
        hidden.forEach { trip.remove(it) }
        return trip.toString()
    }

    fun cancelPending() {
        pendingLayout?.let { mainHandler.removeCallbacks(it) }
        pendingLayout = null
        mainHandler.removeCallbacks(hideRunnable)
    }

    fun cancelRefresh() {
        mainHandler.removeCallbacks(refreshTask)
    }

    fun cancelPowerPost() {
        pendingPowerPost?.let { mainHandler.removeCallbacks(it) }
        pendingPowerPost = null
    }

    fun notifyStatusChanged() {
        val target = listener ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) target.onHudStatusChanged(this)
        else mainHandler.post { target.onHudStatusChanged(this) }
    }

    /** Ways to reach the shared instance, under the names callers use. */
    object Provider {
        fun get(context: Context): HudSessionManager = getInstance(context)
        fun obtain(context: Context): HudSessionManager = getInstance(context)
        fun forContext(context: Context): HudSessionManager = getInstance(context)
        fun getInstance(context: Context): HudSessionManager = HudSessionManager.getInstance(context)
    }

    companion object {
        /** How long a saved result's route card stays on the HUD. */
        const val ROUTE_RESULT_HOLD_MS = 15_000L
        @Volatile private var shared: HudSessionManager? = null

        @JvmField val PROVIDER = Provider
        @JvmField val instance = Provider
        @JvmField val provider = Provider
        @JvmField val factory = Provider
        @JvmField val registry = Provider

        @JvmStatic
        fun getInstance(context: Context): HudSessionManager =
            shared ?: synchronized(this) { shared ?: HudSessionManager(context).also { shared = it } }

        @JvmStatic fun get(context: Context): HudSessionManager = getInstance(context)
    }
}
