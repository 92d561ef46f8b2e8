/*
 * Runs a foreground location service that follows one stored route for one owner and sport. It
 * publishes its state in a shared static snapshot and forwards navigation steps to a HUD session.
 * START checks the owner, sport, location permission and any running recording. Under the route
 * lock it then claims the session, posts a foreground notification and hands route loading to a
 * single-thread executor. COMMAND and RETURN intents go through handleCommand, which applies them
 * to the navigator and replies through the caller's ResultReceiver; publishState rebuilds the
 * snapshot and feeds the HUD record.
 */
package com.example.relay_apk.navigation

import app.achievements.AppSupport
import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import android.content.pm.ServiceInfo
import app.backup.AppUtils
import com.example.relay_apk.R
import com.example.relay_apk.run.RunRecordingService
import com.example.relay_apk.ui.RouteNavigationActivity
import app.device.HudRoute
import app.device.HudSessionManager
import app.device.NavigationCue
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat as PermissionHelper
import app.route.CommandReceipt
import app.route.LocalRouteManager
import app.route.LocationFixListener
import app.route.NavigationBackgroundTask
import app.route.NavigationSnapshot
import app.route.Route
import app.route.RouteStore
import app.route.RunningRouteState
import app.route.SportType
import app.session.SessionManager
import app.relay.support.RelayHelpers
import app.task.DeferredTask
import app.workout.ActivityTypes
import app.workout.CoachHelpers
import java.util.UUID
import java.util.concurrent.Executors

class RouteNavigationService : Service() {
    companion object {
        /**
         * Volatile and static, so it is readable across threads without a service instance. Start
         * sets it to a loading snapshot and each publishState replaces it. Stop clears it only
         * while it still carries this service's owner.
         */
        @Volatile @JvmField var currentState: NavigationSnapshot? = null

        @JvmStatic
        fun sendCommandResult(
            intent: Intent,
            result: CommandReceipt,
        ) {
            // Uses the typed getParcelableExtra on API 33 and later and the deprecated generic
            // form before that. When no receiver was attached, the result is dropped without
            // error.
            val receiver = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra("command_receiver", ResultReceiver::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra<ResultReceiver>("command_receiver")
            } ?: return
            // Result code is 1 on success and 0 otherwise. The bundle echoes the intent's owner,
            // sport, route and session extras unchanged, even when they did not match the running
            // session, next to the receipt fields.
            receiver.send(
                if (result.success) 1 else 0,
                Bundle().apply {
                    putString("owner", intent.getStringExtra("owner"))
                    putString("sport_type", intent.getStringExtra("sport_type"))
                    putString("route_id", intent.getStringExtra("route_id"))
                    putString("session_id", intent.getStringExtra("session_id"))
                    putString("command_id", result.commandId)
                    putBoolean("accepted", result.accepted)
                    putBoolean("success", result.success)
                    putString("message", result.message)
                    putLong("revision", result.revision)
                    putBoolean("duplicate", result.duplicate)
                },
            )
        }
    }

    /**
     * True from a successful START until stopNavigation or onDestroy. While false, a START may
     * proceed, commands are rejected and publishState does nothing.
     */
    @JvmField var active = false
    /**
     * Incremented on every start and every stop, so each start sees a value no earlier start had;
     * the start value is passed to NavigationBackgroundTask.
     */
    @JvmField var sessionGeneration = 0
    @JvmField var owner: String = ""
    var sportType: String = "hiking"
    @JvmField var routeId: String = ""
    @JvmField var sessionId: String = ""
    /**
     * Replaced by a new UUID whenever a successful command flips the returning flag. It is part of
     * the fallback HUD key and of every NavigationCue.
     */
    @JvmField var routeSessionId: String = ""
    @JvmField var route: Route? = null
    @JvmField var navigator: RunningRouteState? = null
    @JvmField var locationManager: LocationManager? = null
    /**
     * Used as the snapshot's error text whenever no progress prompt is available, both at start
     * and in publishState.
     */
    @JvmField var loadingMessage = "正在读取路线…"
    /**
     * Key of the HUD record this service currently has open; empty means none, and
     * releaseRecording then skips the manager calls.
     */
    var activeRecordKey = ""
    /**
     * Per-record cue counter, reset to 0 when a record opens or is released and incremented before
     * each step, so a record's first cue carries 1.
     */
    var sequence = 0L

    var lastLocation: Location? = null
    var lastCommandResult: CommandReceipt? = null
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread, so route loading tasks run strictly one after another; onDestroy shuts it down.
     */
    val executor = Executors.newSingleThreadExecutor()
    @JvmField val locationListener: LocationFixListener = LocationFixListener(2, this)

    /**
     * stopNavigation removes only this runnable from mainHandler, while onDestroy clears every
     * pending callback on it.
     */
    @JvmField val stopRunnable = DeferredTask(26, this)

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Repeats the stopNavigation cleanup without calling stopSelf; a failing removeUpdates is
     * ignored so the rest of teardown still runs.
     */
    override fun onDestroy() {
        active = false
        sessionGeneration += 1
        mainHandler.removeCallbacksAndMessages(null)
        try {
            locationManager?.removeUpdates(locationListener)
        } catch (e: Exception) {
        }
        navigator?.reset()
        navigator = null
        releaseRecording()
        // A snapshot published under another owner is left in place.
        currentState?.let {
            if (it.owner == owner) currentState = null
        }
        // shutdownNow interrupts a route load that is still running and drops queued ones.
        executor.shutdownNow()
        // STOP_FOREGROUND_REMOVE also takes down the navigation notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * The data lease is only taken for START. If it cannot be acquired, the start is refused, and
     * the service stops itself unless a session is already active. A held lease is released in
     * finally, even when handleAction throws.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val hasLease = intent?.action == "aisportagent.navigation.START" &&
                AppUtils.acquireDataLease()
        if (intent?.action == "aisportagent.navigation.START" && !hasLease) {
            if (!active) stopSelf(startId)
            return START_NOT_STICKY
        }
        try {
            handleAction(intent)
        } finally {
            if (hasLease) AppUtils.releaseDataLease()
        }
        return START_NOT_STICKY
    }

    fun handleAction(intent: Intent?) {
        // A null intent stops the service.
        if (intent == null) {
            stopSelf()
            return
        }
        when (intent.action) {
            "aisportagent.navigation.START" -> {
                // A START during a running session is ignored; the check is repeated inside the
                // route lock below.
                if (active) return
                val startOwner = intent.getStringExtra("owner").orEmpty()
                val startSport = intent.getStringExtra("sport_type").orEmpty()
                // The start is refused unless AppSupport.isCurrentUser accepts the owner, the
                // sport is in ActivityTypes.supportedTypes and fine location is granted.
                if (!AppSupport.isCurrentUser(SessionManager(this), startOwner) ||
                    startSport !in ActivityTypes.supportedTypes ||
                    PermissionHelper.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    stopSelf()
                    return
                }

                // A recording service counts only when CoachHelpers reports it running. In that
                // case its runId must equal the owner and its sessionKey the sport, or navigation
                // does not start.
                val pinnedRecording = RunRecordingService.instance?.takeIf {
                    CoachHelpers.isServiceRunning()
                }
                if (pinnedRecording != null &&
                    (pinnedRecording.runId != startOwner ||
                            pinnedRecording.sessionKey != startSport)
                ) {
                    stopSelf()
                    return
                }

                val startRouteId = intent.getStringExtra("route_id").orEmpty()
                // Holding LocalRouteManager.lock makes the active check, the route check and the
                // session claim one step, so two starts cannot both claim the session.
                synchronized(LocalRouteManager.lock) {
                    if (active) return
                    // The route counts as readable when the store says so. If both the normalized
                    // requested sport and the stored sport are non-null, sportMatches must also
                    // accept them. A null on either side skips the sport check, and any exception
                    // counts as unreadable.
                    val readable = runCatching {
                        val store = RouteStore.create(this, startOwner, null)
                        val requestedSport = SportType.normalizeSport(startSport)
                        val metaSport = store.readRouteMeta(startRouteId).activity
                        (requestedSport == null || metaSport == null ||
                                store.sportMatches(startRouteId, requestedSport, metaSport)) &&
                                store.isReadable(startRouteId)
                    }.getOrDefault(false)
                    // The user check is repeated after the store work, inside the lock.
                    if (!readable ||
                        !AppSupport.isCurrentUser(SessionManager(this), startOwner)
                    ) {
                        stopSelf()
                        return
                    }
                    owner = startOwner
                    sportType = startSport
                    routeId = startRouteId
                    // Each start gets a fresh sessionId, which command intents must echo to be
                    // accepted.
                    sessionId = UUID.randomUUID().toString()
                    active = true
                    sessionGeneration += 1
                    // Initial snapshot: no route, NaN position and distance, revision 0, one
                    // target lap, an empty routeSessionId and loadingMessage as the error.
                    currentState = NavigationSnapshot(
                        owner = owner,
                        routeId = routeId,
                        sportType = sportType,
                        error = loadingMessage,
                        route = null,
                        lat = Double.NaN,
                        lng = Double.NaN,
                        isNavigating = false,
                        returning = false,
                        remainingMeters = Double.NaN,
                        sessionId = sessionId,
                        revision = 0L,
                        targetLaps = 1,
                        completedLaps = 0,
                        lapMode = false,
                        routeSessionId = "",
                        lastCommandResult = null,
                    )
                }
                getSystemService(NotificationManager::class.java)
                    ?.createNotificationChannel(
                        NotificationChannel(
                            "sport_navigation",
                            "路线导航",
                            NotificationManager.IMPORTANCE_LOW,
                        ),
                    )
                // Request codes 0 and 1 keep the open-screen and stop PendingIntents distinct even
                // though both use FLAG_UPDATE_CURRENT.
                val contentIntent = PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, RouteNavigationActivity::class.java)
                        .putExtra("route_id", routeId),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val stopIntent = PendingIntent.getService(
                    this,
                    1,
                    Intent(this, RouteNavigationService::class.java)
                        .setAction("aisportagent.navigation.STOP"),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val builder = NotificationCompat.Builder(this, "sport_navigation")
                builder.setSmallIcon(R.drawable.ic_stat_coach)
                builder.setContentTitle(
                    "运动大师 · ${
                        ActivityTypes.localizedNameZh(sportType)
                    }导航"
                )
                builder.setContentText(
                    LanguageStrings.localize(
                        LanguageText.DEFAULT,
                        "正在跟随路线 · 结束导航不结束运动记录",
                    )
                )
                builder.setOngoing(true)
                builder.setContentIntent(contentIntent)
                builder.addAction(0, "结束导航", stopIntent)
                val notification = builder.build()
                // From Q on, the foreground start declares the location service type; both
                // branches use the same notification id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(4302, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
                } else {
                    startForeground(4302, notification)
                }
                // Read after the increment above, so the task carries this session's generation.
                val generation = sessionGeneration
                executor.execute(
                    NavigationBackgroundTask(
                        this,
                        startOwner,
                        startRouteId,
                        startSport,
                        generation,
                    ),
                )
            }

            "aisportagent.navigation.STOP" -> stopSelf()

            "aisportagent.navigation.COMMAND" -> handleCommand(
                intent,
                intent.getStringExtra("command_kind").orEmpty(),
            )

            "aisportagent.navigation.RETURN" -> handleCommand(intent, "RETURN")
            else -> stopSelf()
        }
    }

    fun handleCommand(intent: Intent, kind: String) {
        // Once navigation has ended or the owner is no longer current, the caller gets a rejected
        // receipt with revision -1. A still-active session is then fully stopped, and an inactive
        // service only stops itself.
        if (!active || !AppSupport.isCurrentUser(SessionManager(this), owner)) {
            sendCommandResult(
                intent,
                CommandReceipt(
                    intent.getStringExtra("command_id").orEmpty(),
                    false,
                    false,
                    "独立导航已经结束，请重新开始",
                    -1L,
                    false,
                ),
            )
            if (active) stopNavigation() else stopSelf()
            return
        }
        // All four identifiers must equal the running session's; a missing extra reads as null and
        // fails the match.
        val sameTarget = intent.getStringExtra("owner") == owner &&
                intent.getStringExtra("sport_type") == sportType &&
                intent.getStringExtra("route_id") == routeId &&
                intent.getStringExtra("session_id") == sessionId
        val commandId = intent.getStringExtra("command_id").orEmpty()
        // expected_revision must be present and the command id non-blank; otherwise the command is
        // rejected with revision -1 and nothing changes.
        if (!sameTarget ||
            !intent.hasExtra("expected_revision") ||
            commandId.isBlank()
        ) {
            sendCommandResult(
                intent,
                CommandReceipt(
                    commandId,
                    false,
                    false,
                    "导航范围已变化，请从当前导航页重新选择",
                    -1L,
                    false,
                ),
            )
            return
        }
        // The navigator is read once into a local, so the before and after progress and the
        // command itself use the same instance.
        val activeNavigator = navigator
        val elapsedMs = SystemClock.elapsedRealtime()
        // Progress is taken before the command is applied so that its route context can be compared
        // with the one taken afterwards.
        val previous = activeNavigator?.buildProgress(
            owner,
            sessionId,
            elapsedMs,
            true,
        )
        // Before the navigator is loaded, or while it yields no progress, the command is rejected
        // with revision 0 rather than -1.
        val commandResult = if (activeNavigator == null || previous == null) {
            CommandReceipt(
                commandId,
                false,
                false,
                "路线尚未加载，请稍后重试",
                0L,
                false,
            )
        } else {
            // command_amount defaults to 0 when absent; expected_revision was already checked to
            // be present.
            activeNavigator.applyCommand(
                owner,
                sessionId,
                routeId,
                intent.getLongExtra(
                    "expected_revision",
                    -1L,
                ),
                commandId,
                kind,
                intent.getIntExtra("command_amount", 0),
            ).let {
                CommandReceipt(
                    commandId,
                    it.complete,
                    it.completeCopy,
                    it.path,
                    it.sizeBytes,
                    it.favorite,
                )
            }
        }
        // Kept so every later snapshot carries the latest receipt, including rejections from the
        // not-loaded case.
        lastCommandResult = commandResult
        val current = activeNavigator?.buildProgress(
            owner,
            sessionId,
            elapsedMs,
            true,
        )
        // A successful command that switches between the reference and the return route starts a
        // new route segment.
        // Releasing the recording and minting a new routeSessionId changes the fallback key
        // "navigation:<routeSessionId>", so the next publishState opens a fresh HUD session.
        if (commandResult.success && previous != null && current != null &&
            current.returning != previous.returning
        ) {
            releaseRecording()
            routeSessionId = UUID.randomUUID().toString()
            // The cached route is re-read under the navigator's monitor, so it is the route in
            // effect after the switch.
            route = activeNavigator?.let { runningRoute ->
                synchronized(runningRoute) { runningRoute.activeRoute }
            }
        }
        // The snapshot is updated before the reply is sent.
        publishState()
        sendCommandResult(intent, commandResult)
    }

    fun publishState() {
        if (!active) return
        // A session whose owner is no longer the current user is stopped instead of published.
        if (!AppSupport.isCurrentUser(SessionManager(this), owner)) {
            stopNavigation()
            return
        }
        val nowMs = SystemClock.elapsedRealtime()
        val location = lastLocation
        val currentProgress = navigator?.buildProgress(owner, sessionId, nowMs, true)
        // gpsOk is the navigator's own validity flag; without a navigator or progress it is false.
        val gpsOk = currentProgress?.valid == true
        // The cached route is only overwritten by a non-null activeRoute, so the last known route
        // survives a null read.
        navigator?.let { runningRoute ->
            synchronized(runningRoute) { runningRoute.activeRoute }?.let { activeRoute ->
                route = activeRoute
            }
        }
        // Missing progress falls back to the same defaults as the initial snapshot; the error text
        // is the progress prompt, or loadingMessage when there is none.
        currentState = NavigationSnapshot(
            owner = owner,
            routeId = routeId,
            sportType = sportType,
            route = route,
            lat = location?.latitude ?: Double.NaN,
            lng = location?.longitude ?: Double.NaN,
            isNavigating = gpsOk,
            returning = currentProgress?.returning ?: false,
            remainingMeters = currentProgress?.remainingMeters ?: Double.NaN,
            sessionId = sessionId,
            revision = currentProgress?.revision ?: 0L,
            targetLaps = currentProgress?.targetLaps ?: 1,
            completedLaps = currentProgress?.completedLaps ?: 0,
            lapMode = currentProgress?.lapMode ?: false,
            error = currentProgress?.prompt ?: loadingMessage,
            routeSessionId = routeSessionId,
            lastCommandResult = lastCommandResult,
        )

        try {
            // The recording only counts here when it is running and its runId equals the owner.
            val recording = RunRecordingService.instance?.takeIf {
                CoachHelpers.isServiceRunning() && it.runId == owner
            }
            // When that recording also has an active snapshot in CoachHelpers, this service gives
            // up its HUD record and sends no cue.
            if (recording != null &&
                CoachHelpers.snapshotActiveRecording(owner) != null
            ) {
                releaseRecording()
                return
            }
            // The key comes from the recording when one exists, else from routeSessionId. A
            // changed key closes the old record before a new one is opened.
            val key = recording?.activityKey() ?: "navigation:$routeSessionId"
            val manager = HudSessionManager.getInstance(this)
            if (activeRecordKey != key) {
                releaseRecording()
                // Only a record opened without a recording is owned. releaseRecording ends owned
                // records, but for borrowed ones it only clears coach state once no recording
                // snapshot remains.
                val createdLocally = recording == null
                val recordStarted = manager.onSessionStart(
                    owner,
                    key,
                    recording?.sessionKey ?: sportType,
                )
                // If the session does not start, activeRecordKey stays empty, so the next
                // publishState tries again.
                if (!recordStarted) {
                    return
                }
                val routeStarted = manager.onRouteUpdate(
                    owner,
                    key,
                    routeSessionId,
                    routeId,
                )
                if (!routeStarted) {
                    // A failed route update closes the session only when this service opened it.
                    if (createdLocally) manager.onSessionEnd(owner, key)
                    return
                }
                activeRecordKey = key
                ownsRecording = createdLocally
                sequence = 0
            }
            // Pausing applies only with a recording present, when getSessionOwner returns
            // "paused".
            val paused = recording != null &&
                    CoachHelpers.getSessionOwner(owner) == "paused"
            // callableGps also requires no pause and a fix that RelayHelpers.isValidFix accepts
            // against the current elapsed time.
            val callableGps = gpsOk && !paused && RelayHelpers.isValidFix(
                location,
                SystemClock.elapsedRealtimeNanos(),
            )
            // The bearing is only used while moving with a valid, reasonably accurate heading.
            val cameraBearing = location
                ?.takeIf {
                    // Example: speed 1.2 m/s, bearing 90 and bearing accuracy 10 give 90.0. Speed
                    // 0.5, or accuracy 50, gives NaN. A missing bearing accuracy is accepted.
                    callableGps &&
                            it.hasSpeed() &&
                            it.speed.isFinite() &&
                            it.speed >= 0.8f &&
                            it.hasBearing() &&
                            it.bearing.isFinite() &&
                            it.bearing >= 0.0f && it.bearing < 360.0f &&
                            (!it.hasBearingAccuracy() ||
                                    (
                                            it.bearingAccuracyDegrees.isFinite() &&
                                                    it.bearingAccuracyDegrees in
                                                    0.0f..45.0f
                                            ))
                }
                ?.bearing
                ?.toDouble() ?: Double.NaN
            // Built only when a route is cached. Position is NaN unless callableGps, while
            // accuracy and fix time are passed either way. The fix time is converted from
            // nanoseconds to milliseconds, or -1 without a location.
            val hudRoute = route?.let { activeRoute ->
                HudRoute.create(
                    routeId,
                    activeRoute,
                    if (callableGps) location?.latitude ?: Double.NaN else Double.NaN,
                    if (callableGps) location?.longitude ?: Double.NaN else Double.NaN,
                    location?.accuracy ?: Float.NaN,
                    location?.elapsedRealtimeNanos?.div(1_000_000L) ?: -1L,
                    nowMs,
                    currentProgress?.progressMeters ?: Double.NaN,
                    currentProgress?.remainingMeters ?: Double.NaN,
                    false,
                    paused,
                    cameraBearing,
                )
            }
            // The note and remaining distance are sent only when gpsOk, else empty and NaN. The
            // flag after false is true only when progress exists but is invalid.
            sequence += 1
            manager.onNavigationStep(
                owner,
                key,
                NavigationCue(
                    routeSessionId,
                    routeId,
                    sequence,
                    nowMs,
                    if (gpsOk) currentProgress?.note.orEmpty() else "",
                    if (gpsOk) {
                        currentProgress?.remainingMeters ?: Double.NaN
                    } else {
                        Double.NaN
                    },
                    Double.NaN,
                    false,
                    currentProgress?.valid == false,
                    callableGps,
                    hudRoute,
                ),
            )
        } catch (_: Exception) {
        }
    }

    /**
     * True only while the open HUD record was started by this service without a recording.
     */
    var ownsRecording = false

    /**
     * Manager exceptions are ignored; the key, ownership flag and sequence are reset in every
     * case, so a second call does nothing.
     */
    fun releaseRecording() {
        if (activeRecordKey.isNotEmpty()) {
            try {
                val manager = HudSessionManager.getInstance(this)
                if (ownsRecording) {
                    manager.onSessionEnd(owner, activeRecordKey)
                } else {
                    if (CoachHelpers.snapshotActiveRecording(owner) == null) {
                        manager.clearCoachState(owner, activeRecordKey)
                    }
                }
            } catch (_: Exception) {
            }
        }
        activeRecordKey = ""
        ownsRecording = false
        sequence = 0
    }

    /**
     * Unlike onDestroy, only stopRunnable is removed from the handler. onDestroy later repeats
     * this cleanup, which is harmless once the navigator is null and the key is empty.
     */
    fun stopNavigation() {
        active = false
        sessionGeneration += 1
        mainHandler.removeCallbacks(stopRunnable)
        try {
            locationManager?.removeUpdates(locationListener)
        } catch (_: Exception) {
        }
        navigator?.reset()
        navigator = null
        releaseRecording()
        // A snapshot belonging to another owner is left in place.
        if (currentState?.owner == owner) currentState = null
        stopSelf()
    }
}
