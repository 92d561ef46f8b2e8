/*
 * Builds the data for a share poster of one finished workout, read either from the local database
 * or from the cloud API, and guards every step against the account changing underneath it.
 * initialize copies the launching intent and records the owner namespace and account key.
 * startLoad hands a load to a single background thread, tagged with a version number. loadRecap
 * takes the local or the cloud path, checks ownership, timestamps and sync state, and returns a
 * JourneyStep with the summary intent, the recap and the route line. isSessionValid is checked
 * again at many points, so an account switch or onCleared aborts work already in progress.
 */
package com.example.relay_apk.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.achievements.AppSupport
import app.backup.AppUtils
import app.geo.ActivityRecap
import app.geo.GeoPoint2
import app.geo.MapSettings
import app.map.RecordSupport
import app.plan.JourneyStep
import app.session.Account
import app.session.CoachApiClient
import app.session.SessionManager
import sync.CloudRunMatcher
import track.TrackTime
import app.upload.RunUploads
import app.workout.ActivityTypes
import app.workout.HeartRatePolicy
import workout.TrackPoints

/**
 * View model shared by the share screen; state publishes titles such as "invalid", "legacy",
 * "loading", "validating" and "ready" for the UI to react to.
 */
class RunRequest(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val accountSession = SessionManager(appContext)
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so loads run one after another and never overlap on the database or
     * network.
     */
    private val executor = Executors.newSingleThreadExecutor()
    @JvmField val stateData = MutableLiveData<ActionRequest>()
    val state: LiveData<ActionRequest> = stateData
    /**
     * Incremented by every startLoad and by onCleared; each submitted task receives the value
     * current at its start, so a task from an older request carries a number that no longer
     * matches.
     */
    @JvmField var requestVersion = 0L
    @JvmField var loadFuture: Future<*>? = null
    /**
     * Volatile because onCleared sets it on the main thread while isSessionValid reads it from the
     * worker thread.
     */
    @Volatile
    @JvmField var cleared = false
    /**
     * A private copy of the launching intent; its presence also marks the model as bound, and
     * confirmCompleteRoute writes into this copy.
     */
    @JvmField var shareIntent: Intent? = null
    private var shareOwnerNamespace: String? = null
    private var accountNamespace: String? = null
    @JvmField var startedAtMs = 0L

    private val sessionPrefs = appContext.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE)
    /**
     * Registered in init and unregistered in onCleared; the listener must outlive neither the
     * model nor the prefs registration.
     */
    private val prefsListener = PrefsChangeListener(14, this)

    init {
        sessionPrefs.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    /**
     * Runs at most once, because the first call sets shareIntent. The owner namespace and account
     * key are stored before isSessionValid is called, since that check compares against them.
     */
    fun initialize(intent: Intent) {
        if (shareIntent != null) return
        shareOwnerNamespace = intent.getStringExtra("share_owner_namespace")
        accountNamespace = AppSupport.currentUserKey(accountSession)
        shareIntent = Intent(intent)
        startedAtMs = intent.getLongExtra("record_started_at_ms", 0L)
        // A model with no owner or a changed account shows "invalid"; a share without either run
        // id shows "legacy" and never loads; only a share with an id starts a load.
        if (!isSessionValid()) {
            stateData.value = ActionRequest("invalid")
        } else if (!hasRunId()) {
            stateData.value = ActionRequest("legacy")
        } else {
            startLoad(null)
        }
    }

    /**
     * True when either the local or the server id is positive; a missing intent or ids of 0 give
     * false.
     */
    fun hasRunId(): Boolean = shareIntent?.run {
        getLongExtra("share_local_run_id", 0L) > 0L || getLongExtra("server_run_id", 0L) > 0L
    } == true

    /**
     * "legacy" counts as ready because a legacy share has nothing to load.
     */
    fun isReady(): Boolean = isSessionValid() && stateData.value?.title in setOf("ready", "legacy")

    /** The model holds the intent of the share it was opened for. */
    fun isBound(): Boolean = shareIntent != null

    /**
     * A poster of a stored run is read again before it is used, so a run deleted or changed since
     * the screen opened is not shared.
     */
    fun needsRebind(): Boolean = hasRunId()

    /**
     * Reads the run again; action, when given, runs on the main thread once it is ready again
     * (the state reads "validating" meanwhile). A failed load drops it.
     */
    fun rebind(action: Runnable?) {
        startLoad(action)
    }

    /** The share maker's status line, tapped after a failed load: reads the run again. */
    fun reset() = reloadIfIdle()

    /** The share maker's names: the model still serves its owner (isSessionValid), and the run has an id. */
    fun isLoaded(): Boolean = isSessionValid()

    fun isAvailable(): Boolean = hasRunId()

    /**
     * Does nothing while a load or validation is in flight, so a repeated tap cannot cancel and
     * restart the current request.
     */
    fun reloadIfIdle() {
        if (!isSessionValid() || !hasRunId() || stateData.value?.title in setOf("loading", "validating")) return
        startLoad(null)
    }

    /**
     * Only a ready share may confirm. The flag is written into shareIntent, where loadRecap reads
     * it through ShareRouteButton, and then a fresh load rebuilds the route with it.
     */
    fun confirmCompleteRoute(allowIncompleteRoute: Boolean) {
        if (!isSessionValid() || !hasRunId() || !isReady()) return
        shareIntent?.putExtra("share_confirmed_complete_route", allowIncompleteRoute)
        startLoad(null)
    }

    /**
     * The version is bumped before the old future is cancelled, so the cancelled task already
     * holds an old number. For example, two quick calls give versions 1 and 2, and the first
     * future is cancelled. Writing stateData.value requires the main thread.
     */
    fun startLoad(knownPreviousState: Runnable?) {
        if (!isSessionValid()) return
        val version = ++requestVersion
        loadFuture?.cancel(true)
        stateData.value = ActionRequest(if (knownPreviousState == null) "loading" else "validating")
        loadFuture = executor.submit(TaskRunnable(this, version, knownPreviousState, 8))
    }

    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    fun loadRecap(intent: Intent): JourneyStep {
        if (!isSessionValid() || Thread.currentThread().isInterrupted) throw IOException("账号已变化")
        val owner = shareOwnerNamespace ?: throw IOException("缺少运动归属")
        val localId = intent.getLongExtra("share_local_run_id", 0L)
        val serverId = intent.getLongExtra("server_run_id", 0L)
        val confirmedIncomplete = ShareRouteButton.hasConfirmedCompleteRoute(intent)
        // An id of 0 means absent, but a negative id is rejected outright.
        if (localId < 0L || serverId < 0L) throw IOException(STATE_INVALID_RUN)
        val database = AppDatabase.getInstance(appContext)
        if (localId > 0L && !intent.getBooleanExtra("record_cloud_source", false)) {
            // The record's namespace defaults to the share owner; only the owner itself or
            // "legacy:unclaimed" passes.
            val namespace = intent.getStringExtra("record_owner_namespace") ?: owner
            if (namespace != owner && namespace != "legacy:unclaimed") throw IOException(STATE_OWNER_MISMATCH)
            // The run is checked with validateRun before its points are read, so points of a
            // deleted or unfinished run are never loaded.
            val (localRun, points) = runBlocking {
                val run = database.runDao().findRun(localId, namespace) ?: throw IOException(STATE_DELETED)
                validateRun(run)
                Pair(run, database.runDao().getPointsForRun(run.localId, namespace))
            }
            // A rowing run with an unknown distance passes NaN, which buildSummaryIntent shows as
            // "—".
            val displayDistance = if (localRun.sportType == "rowing" && localRun.rowingDistanceKnown == false) Double.NaN else localRun.distanceMeters
            val summary = buildSummaryIntent(localRun.startedAtEpochMs, localRun.endedAtEpochMs, localRun.durationSeconds, displayDistance, localRun.avgPaceSecPerKm, localRun.avgHr, localRun.sportType, localRun.source, localRun.indoorMode)
            RunShareHelper.firstNormalizedDevice(localRun.shareDeviceNamesJson)?.let { summary.putExtra("devices", it) }
            if (localRun.sportType == "cycling") {
                // Power outside 1..3000 W is left out of the summary.
                localRun.avgPowerWatts?.takeIf { it in 1..3000 }?.let { summary.putExtra("ride_measured_power_w", it) }
                val highlights = RunShareHelper.buildRouteSegments(points)
                val fastest = highlights.b
                if (fastest != null) {
                    summary.putExtra("ride_fast_speed_kmh", (fastest as RideFastSegment).speedKmh)
                    summary.putExtra("ride_fast_line", highlights.R())
                    summary.putExtra("ride_effort_line", highlights.z())
                }
            }
            // Indoor and stationary runs get no speed segments, so their route line is built from
            // an empty list.
            val localSpeedPoints = if (localRun.indoorMode || localRun.source == "stationary") emptyList() else RunShareHelper.buildSpeedSegments(localRun.sportType, points)
            if (points != null && points.size > 100000) throw IllegalArgumentException("recap point limit exceeded")
            val options = MapSettings()
            options.styleUrl = RunShareHelper.firstNormalizedDevice(localRun.shareDeviceNamesJson)
            val localSport = localRun.sportType
            options.offlineEnabled = "running" == localSport || "trail_running" == localSport
            options.tileCacheEnabled = "cycling" == localRun.sportType
            options.followUser = localRun.indoorMode || "stationary" == localRun.source
            options.minLatitude = ActivityRecap.integerBetween(localRun.durationSeconds.toDouble(), 0.0, 3.1536E7)
            options.maxLatitude = ActivityRecap.boundedDouble(localRun.distanceMeters, 0.0, 1E7)
            options.minLongitude = ActivityRecap.integerBetween(localRun.avgPaceSecPerKm, 1.0, 86400.0)
            options.maxLongitude = ActivityRecap.integerBetween(localRun.avgHr, 30.0, 240.0)
            options.centerLongitude = if (ActivityRecap.usesReportedAltitude(localRun.elevationSource, localRun.source)) ActivityRecap.boundedDouble(localRun.ascentMeters, 0.0, 100000.0) else null
            // A stored maximum heart rate is used only when it lies in 120..230 and its policy
            // source is trusted.
            if (localRun.physiologicalMaxHrBpm in 120..230 && HeartRatePolicy.isTrustedSource(localRun.heartRatePolicySource)) {
                options.zoomLevel = localRun.physiologicalMaxHrBpm
                options.styleName = localRun.heartRatePolicySource
            }
            val recapPoints = ArrayList<GeoPoint2>()
            if (points != null) {
                for (point in points) {
                    // A point is kept only if it belongs to this run and owner; its validity also
                    // needs a non-negative segment index, and heart rate and altitude go through
                    // the ActivityRecap range helpers with the bounds shown.
                    if (point != null && point.runLocalId == localRun.localId && localRun.ownerNamespace == point.ownerNamespace) {
                        val valid = ActivityRecap.isAcceptedValidity(point.validity) && point.segmentIndex >= 0
                        val hr = ActivityRecap.integerBetween(point.hr, 30.0, 240.0)
                        val altitude = if (ActivityRecap.isPreciseSource(point.altitudeSource)) ActivityRecap.boundedDouble(point.altitude, -500.0, 10000.0) else null
                        recapPoints.add(GeoPoint2(point.tsEpochMs, point.segmentIndex, valid, point.lat, point.lng, hr, altitude))
                        continue
                    }
                    // Foreign or missing points keep their slot as an invalid placeholder.
                    recapPoints.add(GeoPoint2(0L, -1, false, Double.NaN, Double.NaN, null, null))
                }
            }
            val recap = ActivityRecap(options, recapPoints)
            // The confirmed flag selects buildCompleteRoute; the local path passes null where the
            // cloud path passes route endpoints.
            val share = if (confirmedIncomplete) RecordSupport.buildCompleteRoute(localSpeedPoints) else RecordSupport.buildRoute(localSpeedPoints, null)
            // Re-reads the run after all this work, so an edit or deletion made during it fails
            // the load instead of producing a stale poster.
            validateLocalRun(intent, localRun.startedAtEpochMs)
            return JourneyStep(summary, recap, share, localRun.startedAtEpochMs, confirmedIncomplete)
        }

        // The cloud path needs a signed-in account that owns the share namespace and a positive
        // server id.
        val account = Account.current(accountSession) ?: throw IOException("云端记录需要重新登录")
        if (!account.ownsNamespace(owner) || serverId <= 0L) throw IOException(STATE_OWNER_MISMATCH)
        // The callback is handed both references and the latch; the waiting loop below reads them
        // once the latch opens.
        val responseRef = AtomicReference<Any?>()
        val errorRef = AtomicReference<Any?>()
        val latch = CountDownLatch(1)
        val call = CoachApiClient.getInstance(accountSession).get("/runs/$serverId", account.userId, account.accessToken, StringResultCallback(responseRef, latch, errorRef, 0))
        val body = try {
            // Waits in 100 ms steps, up to 12 s, about 120 steps. Each step checks the session and
            // the thread's interrupt flag, so cancel(true) from startLoad or an account switch
            // ends the wait within about 100 ms.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12)
            while (true) {
                if (latch.await(100, TimeUnit.MILLISECONDS)) break
                if (!isSessionValid() || Thread.currentThread().isInterrupted) throw IOException("账号已变化")
                if (System.nanoTime() > deadline) throw IOException("运动读取超时，请重试")
            }
            if (!isSessionValid() || !account.isStillActive(accountSession)) throw IOException("账号已变化")
            if (errorRef.get() != null) throw IOException(STATE_UNAVAILABLE)
            JSONObject(responseRef.get() as String? ?: throw IOException(STATE_EMPTY_RESPONSE))
        } finally {
            // Runs on every exit, including success, timeout and account change, so no request is
            // left running.
            call?.cancel()
        }
        // A missing id or one stored as a non-integer gives null from jsonLong and fails this
        // check as well.
        if (jsonLong("id", body) != serverId) throw IOException(STATE_CLOUD_MISMATCH)
        val startedAt = AppUtils.parseInstant(body.optString("started_at", ""))?.toEpochMilli() ?: 0L
        // A missing, non-integral or negative duration becomes -1, which buildSummaryIntent shows
        // as "—".
        val cloudDuration = jsonLong("duration_s", body)?.takeIf { it >= 0L } ?: -1L
        // An absent or JSON-null ended_at means no end time, but a present value that cannot be
        // parsed is rejected.
        val endedAt = body.opt("ended_at").let { if (it == null || it == JSONObject.NULL) null else AppUtils.parseInstant(body.optString("ended_at", ""))?.toEpochMilli() ?: throw IOException(STATE_NOT_ENDED) }
        // A run needs a positive start and an end not before it; without an end it needs a
        // positive duration. For example, start 1000 with no end and a duration of 0 is rejected.
        if (startedAt <= 0L || endedAt != null && endedAt < startedAt || endedAt == null && cloudDuration <= 0L) throw IOException(STATE_NOT_ENDED)
        val linked = runBlocking { database.runDao().findLinkedRun(localId, owner, serverId) }
        if (linked != null) {
            validateRun(linked)
            val clientRunId = body.opt("client_run_id")
            val expectedClientRunId = RunUploads.clientRunId(linked.localId, linked.startedAtEpochMs)
            // A present, non-null client_run_id must be a String equal to the id derived from the
            // local run's id and start time.
            val clientMismatch = clientRunId != null && clientRunId != JSONObject.NULL && (clientRunId !is String || clientRunId != expectedClientRunId)
            // When the local row has no server id yet, the cloud client_run_id must equal the
            // expected one, so an absent value also fails.
            if (linked.startedAtEpochMs != startedAt || localId > 0L && linked.localId != localId || linked.serverId != null && linked.serverId != serverId || clientMismatch || linked.serverId == null && clientRunId != expectedClientRunId) throw IOException(STATE_MISMATCH)
        }
        // Only an explicit Boolean false in raw_payload marks a rowing distance as unknown; a
        // missing key keeps it known.
        val rowingKnown = body.optString("sport_type") != "rowing" || body.optJSONObject("raw_payload")?.opt("rowing_distance_known") != false
        // A non-number, infinite or negative distance becomes NaN.
        val distance = if (!rowingKnown) Double.NaN else body.opt("distance_m").let { (it as? Number)?.toDouble()?.takeIf { distance -> distance.isFinite() && distance >= 0.0 } ?: Double.NaN }
        // The range stops at Int.MAX_VALUE, so toInt cannot overflow.
        val avgPace = jsonLong("avg_pace_s", body)?.takeIf { it in 1L..2147483647L }?.toInt()
        val avgHr = jsonLong("avg_hr", body)?.takeIf { it in 25L..240L }?.toInt()
        val sportType = ActivityTypes.resolveType(body.optString("sport_type", ""), body.optString("workout_type", ""))!!
        val source = body.optString("source", "")
        val summary = buildSummaryIntent(startedAt, endedAt, cloudDuration, distance, avgPace, avgHr, sportType, source, body.optBoolean("indoor", false))
        val recap = ActivityRecap.fromJson(body)
        recap.deviceNames?.let { summary.putExtra("devices", it) }
        if (sportType == "cycling") jsonLong("avg_power_w", body)?.takeIf { it in 1L..3000L }?.let { summary.putExtra("ride_measured_power_w", it.toInt()) }
        val raw = body.optJSONObject("raw_payload")?.optJSONArray("points") ?: JSONArray()
        if (raw.length() > 100000) throw IOException("轨迹点过多，无法生成分享图")
        // When the linked local run needs point sync, its stored points are replaced with the
        // cloud array before the poster is built.
        val canonical = if (linked != null && CloudRunMatcher.needsPointSync(linked, body, serverId)) {
            runBlocking {
                database.locationPointDao().replacePoints(linked.localId, owner, startedAt, raw)
                if (isSessionValid()) raw else null
            }
        } else {
            null
        }
        val canonicalRaw = canonical ?: raw
        // Points go through sortTrackPoints first, whether or not they were just stored.
        val cachedTrackPoints = RunShareHelper.sortTrackPoints(canonicalRaw)
        val cloudSpeedPoints = if (body.optBoolean("indoor", false) || body.optString("source") == "stationary") emptyList() else RunShareHelper.buildSpeedPoints(sportType, cachedTrackPoints)
        if (sportType == "cycling") {
            // Cycling points are copied through toString and given a canonical "t" value; null
            // entries stay null.
            val canonicalTimes = cachedTrackPoints.map {
                it?.let { point -> JSONObject(point.toString()).put("t", TrackTime.canonicalTime(point)) }
            }
            val highlights = RunShareHelper.buildRouteSegmentsFromJson(canonicalTimes)
            val fastest = highlights.b
            if (fastest != null) {
                summary.putExtra("ride_fast_speed_kmh", (fastest as RideFastSegment).speedKmh)
                summary.putExtra("ride_fast_line", highlights.R())
                summary.putExtra("ride_effort_line", highlights.z())
            }
        }
        // Unlike the local path, the cloud route line also receives the endpoints taken from the
        // raw points.
        val cloudSpeedLine = if (confirmedIncomplete) RecordSupport.buildCompleteRoute(cloudSpeedPoints) else RecordSupport.buildRoute(cloudSpeedPoints, RunShareHelper.extractEndpoints(canonicalRaw))
        validateLocalRun(intent, startedAt)
        // A final read of the linked local row: if it was deleted or its start or server id
        // changed during the load, the result is dropped.
        if (linked != null) {
            val current = runBlocking { database.runDao().findRun(linked.localId, owner) } ?: throw IOException("本机运动记录已删除")
            validateRun(current)
            if (current.startedAtEpochMs != startedAt || current.serverId != linked.serverId) throw IOException(STATE_MISMATCH)
        }
        return JourneyStep(summary, recap, cloudSpeedLine, startedAt, confirmedIncomplete)
    }

    @Throws(IOException::class)
    fun validateLocalRun(intent: Intent, startedAtEpochMs: Long) {
        if (!isSessionValid()) throw IOException("账号已变化")
        val localId = intent.getLongExtra("share_local_run_id", 0L)
        // A share with no local id has no local row to check.
        if (localId <= 0L) return
        val owner = intent.getStringExtra("record_owner_namespace") ?: shareOwnerNamespace
        if (owner != shareOwnerNamespace && owner != "legacy:unclaimed") throw IOException(STATE_OWNER_MISMATCH)
        // A cloud-sourced record must carry exactly the share owner's namespace;
        // "legacy:unclaimed" is not enough here.
        if (intent.getBooleanExtra("record_cloud_source", false) && owner != shareOwnerNamespace) throw IOException(STATE_OWNER_MISMATCH)
        val current = runBlocking { AppDatabase.getInstance(appContext).runDao().findRun(localId, owner!!) } ?: throw IOException(STATE_DELETED)
        validateRun(current)
        // Same row but a different start time means the record was replaced since the share began.
        if (current.startedAtEpochMs != startedAtEpochMs) throw IOException(STATE_STALE)
    }

    /**
     * Valid only while the model is not cleared, has an owner, the current user key is still the
     * one captured in initialize, and the owner namespace is still active.
     */
    fun isSessionValid(): Boolean = !cleared && shareOwnerNamespace != null && AppSupport.currentUserKey(accountSession) == accountNamespace && AppSupport.isActiveNamespace(accountSession, shareOwnerNamespace)

    /**
     * Sets cleared and bumps the version first, so running work sees an invalid session, then
     * stops the thread, drops pending main-thread posts and detaches the prefs listener.
     */
    override fun onCleared() {
        cleared = true
        requestVersion++
        loadFuture?.cancel(true)
        executor.shutdownNow()
        mainHandler.removeCallbacksAndMessages(null)
        sessionPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
    }

    /**
     * User-facing messages, thrown as IOException messages by the checks above.
     */
    companion object {
        private const val STATE_DELETED = "本机运动记录已删除"
        private const val STATE_STALE = "运动记录已变化，请重新打开"
        private const val STATE_MISMATCH = "本机与云端运动不匹配"
        private const val STATE_NOT_ENDED = "云端运动尚未结束或时间无效"
        private const val STATE_OWNER_MISMATCH = "运动记录归属不匹配"
        private const val STATE_INVALID_RUN = "运动记录标识无效"
        private const val STATE_EMPTY_RESPONSE = "运动记录为空"
        private const val STATE_CLOUD_MISMATCH = "云端运动记录不匹配"
        private const val STATE_UNAVAILABLE = "运动记录不可用或已删除，请重新打开"

        @JvmStatic
        @Throws(IOException::class)
        fun validateRun(entity: RunEntity) {
            val endedAt = entity.endedAtEpochMs
            // A run counts as usable only with a positive start, an end at or after it, and a sync
            // state that is neither "delete_pending" nor "server_deleted".
            if (entity.startedAtEpochMs <= 0L || endedAt == null || endedAt < entity.startedAtEpochMs || entity.syncState in setOf("delete_pending", "server_deleted")) {
                throw IOException("运动记录已删除或尚未结束")
            }
        }

        // Only integral JSON numbers are accepted; doubles and strings yield null.
        @JvmStatic
        fun jsonLong(key: String, json: JSONObject): Long? {
            val value = json.opt(key)
            return if (value !is Byte && value !is Short && value !is Int && value !is Long) null else (value as Number).toLong()
        }

        @JvmStatic
        fun buildSummaryIntent(
            startedAtEpochMs: Long,
            endedAtEpochMs: Long?,
            durationSeconds: Long,
            distanceMeters: Double,
            avgPaceSecPerKm: Int?,
            avgHr: Int?,
            sportType: String,
            source: String?,
            indoorMode: Boolean,
        ): Intent {
            // A stationary source that is also marked indoor is treated like a distance workout.
            val stationary = source == "stationary" && !indoorMode
            return Intent().putExtra(
                "date",
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(startedAtEpochMs))
            ).putExtra("record_started_at_ms", startedAtEpochMs)
                .putExtra("record_ended_at_ms", endedAtEpochMs ?: 0L)
                .putExtra("record_end_time", RunShareHelper.formatEndTime(startedAtEpochMs, endedAtEpochMs ?: 0L, ZoneId.systemDefault()))
                .putExtra("km", if (stationary) durationSeconds.takeIf { it >= 0L }?.let(TrackPoints::formatDuration) ?: "—" else distanceMeters.takeIf { it.isFinite() && it >= 0.0 }?.let { "%.2f".format(Locale.CHINA, it / 1000) } ?: "—")
                .putExtra("primary_unit", if (stationary) "时长" else "km")
                .putExtra("time", durationSeconds.takeIf { it >= 0L }?.let(TrackPoints::formatDuration) ?: "—")
                .putExtra("hr", avgHr?.takeIf { it in 25..240 }?.toString() ?: "—")
                .putExtra(
                    "pace_label",
                    when {
                        // Rowing, running types and every other sport each get their own label.
                        sportType == "rowing" -> "平均配速 · 500米"
                        ActivityTypes.isRunningType(sportType) -> "平均配速"
                        else -> "平均速度"
                    },
                )
                .putExtra(
                    "pace",
                    when {
                        // Rowing pace comes from distance and duration, not from the stored per-km
                        // pace.
                        sportType == "rowing" -> RunShareHelper.formatPace(distanceMeters, durationSeconds)
                        ActivityTypes.isRunningType(sportType) -> avgPaceSecPerKm?.takeIf { it > 0 }?.let(TrackPoints::formatElapsed)?.plus("/km") ?: "—"
                        // Average speed in km/h, for example 10000 m in 3000 s gives "12.0 km/h";
                        // zero or missing values show "—".
                        distanceMeters.isFinite() && distanceMeters > 0.0 && durationSeconds > 0L -> "%.1f km/h".format(Locale.CHINA, distanceMeters / durationSeconds * 3.6)
                        else -> "—"
                    },
                )
        }
    }
}
