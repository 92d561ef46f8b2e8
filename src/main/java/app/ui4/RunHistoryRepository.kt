/*
 * Loads a simplified route for a run-history entry, either from the local Room database or from
 * the coach API, and caches local results. A generation counter is bumped by invalidate and by
 * RunsInvalidationObserver, and it changes the cache key. Each load checks expiry around its
 * blocking steps and re-reads the stored rows after building. A row deleted or changed mid-load
 * therefore fails with IOException instead of returning stale data.
 */
package app.ui4

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.room.withTransaction
import app.achievements.AppSupport
import app.coach.CoachErrorHandler
import app.intercom.PrefChangeListener
import app.session.CoachApiClient
import app.session.SessionManager
import app.workout.ActivityTypes
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunDao
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.ui.RunShareHelper
import com.example.relay_apk.ui.SimplifiedRoute
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class RunHistoryRepository(
    context: Context,
    @JvmField val config: Runnable,
) : AutoCloseable {
    private val applicationContext = context.applicationContext
    @JvmField val storage = SessionManager(applicationContext)
    @JvmField val database = AppDatabase.getInstance(applicationContext)
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Fixed pool of two threads with a queue bounded at 24; with no handler given, a full queue
     * makes execute throw RejectedExecutionException.
     */
    @JvmField val executor = ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(24))
    @JvmField val generation = AtomicLong()
    @JvmField val jobs = ConcurrentHashMap.newKeySet<PendingRequest>()
    /**
     * Read and written from several threads, so every access here goes through
     * synchronized(detailCache).
     */
    val detailCache = LimitedLinkedMap(24, 0.75f, true)
    val prefs = applicationContext.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE)
    @Volatile @JvmField
    var active = false
    @Volatile @JvmField
    var closed = false
    val prefsListener = PrefChangeListener(7, this)
    val invalidationObserver = RunsInvalidationObserver(this, arrayOf("location_points"))

    companion object {
        // Joins request and row identity with colons: account a, generation 3, namespace n,
        // localId 42, start 1000 and hash 77 give "a:3:n:42:1000:77". A new generation or row hash
        // yields a different key.
        fun cacheKey(request: PendingRequest, entity: RunEntity): String {
            val account = request.account
            val generation = request.generation
            val namespace = entity.ownerNamespace
            val localRunId = entity.localId
            val startedAt = entity.startedAtEpochMs
            val rowHash = entity.hashCode()
            return "$account:$generation:$namespace:$localRunId:$startedAt:$rowHash"
        }

        fun ensureNotExpired(request: PendingRequest) {
            // Fails on an invalidated request, an interrupted thread, or once System.nanoTime
            // passes the request's deadline.
            if (!request.isValid() || Thread.currentThread().isInterrupted || System.nanoTime() > request.deadlineNanos) throw IOException("history thumbnail expired")
        }
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        database.invalidationTracker.addObserver(invalidationObserver)
    }

    fun invalidate() {
        // Cancels a copy of the job set, then purge removes cancelled Future tasks still waiting
        // in the executor queue.
        generation.incrementAndGet()
        jobs.toList().forEach { it.cancel() }
        synchronized(detailCache) { detailCache.clear() }
        executor.purge()
    }

    override fun close() {
        // Flags are set before invalidate, and shutdownNow interrupts running tasks, which
        // ensureNotExpired then reports as expiry.
        closed = true
        active = false
        invalidate()
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        database.invalidationTracker.removeObserver(invalidationObserver)
        executor.shutdownNow()
    }

    fun loadRunDetail(request: PendingRequest): SimplifiedRoute {
        ensureNotExpired(request)
        val route = request.record
        val dao = database.getRunDao()
        // A positive start selects the local path, where startTime and name look up the run row.
        if (route.hasPositiveStart()) {
            // Building inside one transaction keeps the row check, point count and point load on a
            // consistent view.
            val immutableRun = runBlocking {
                database.withTransaction {
                    buildRoute(dao, route, request)
                }
            }
            ensureNotExpired(request)
            // Re-read after the build: a row deleted or changed meanwhile fails the load instead
            // of being cached.
            val currentRun = runBlocking { dao.findRunById(route.startTime, route.name) }
            if (!SimplifiedRoute.matchesRun(currentRun, route.name, route.startTime, route.steps)) {
                throw IOException("history row deleted")
            }
            synchronized(detailCache) {
                // A request invalidated during the build still gets its route but leaves nothing
                // in the cache.
                if (request.isValid()) {
                    detailCache.put(cacheKey(request, currentRun!!), immutableRun)
                }
            }
            return immutableRun
        }
        // The cloud path needs a user account and a positive endTime, which forms the server run
        // path.
        if (!AppSupport.isUserKey(request.account) || route.endTime <= 0L) {
            throw IOException("authenticated cloud row required")
        }
        val linkedClientRunId = route.note
        // Captured before the fetch so a deletion during the request can be detected afterwards.
        val currentRun = runBlocking { findLinkedRun(route, linkedClientRunId) }
        val reference = AtomicReference<String>()
        val latch = CountDownLatch(1)
        val handle = CoachApiClient.getInstance(storage).fetchLimited("/runs/" + route.endTime, AppSupport.parseUserId(request.account), request.name ?: throw IOException("missing session"), 2 shl 20, CoachErrorHandler(request, reference, latch, 28))
        // Stored so cancel can reach the call; the cancelled check covers a cancel that landed
        // before assignment.
        request.job = handle
        if (request.cancelled) {
            handle?.cancel()
        }
        try {
            // Waits in 75 ms slices so a deadline, interruption or invalidation ends the wait
            // within about one slice.
            while (!latch.await(75L, TimeUnit.MILLISECONDS)) {
                ensureNotExpired(request)
            }
            ensureNotExpired(request)
            val responseBody = reference.get() ?: throw IOException("history detail unavailable")
            val payload = JSONObject(responseBody)
            val cloudRun = SimplifiedRoute.fromRunJson(route.endTime, route.steps, payload)
            val responseClientRunId = payload.opt("client_run_id") as? String
            // Only two differing known client ids fail; if either side lacks one, the other is
            // used.
            if (linkedClientRunId != null && responseClientRunId != null && responseClientRunId != linkedClientRunId) {
                throw IOException("history client identity changed")
            }
            val clientRunId = responseClientRunId ?: linkedClientRunId
            val refreshed = runBlocking { findLinkedRun(route, clientRunId) }
            // A row linked before the fetch must still be the same row afterwards; with no earlier
            // link, any result passes.
            if (currentRun != null && (refreshed == null || currentRun.localId != refreshed.localId)) {
                throw IOException("linked history row removed")
            }
            ensureNotExpired(request)
            return cloudRun
        } finally {
            // Runs on every exit, so the call never outlives this method and the request drops its
            // reference.
            handle?.cancel()
            request.job = null
        }
    }

    // Finds the local row tied to a cloud run; any candidate that no longer matches
    // the route or points at a different server row fails the lookup.
    private suspend fun findLinkedRun(route: RouteRecord, clientRunId: String?): RunEntity? {
        val dao = database.getRunDao()
        val serverMatch = dao.findRunByServerId(route.endTime, route.name)
        val clientMatch = clientRunId?.let { dao.findRunByClientRunId(route.name, it) }
        // A server-id match wins over a client-id match, though both are checked below.
        val resolved = serverMatch ?: clientMatch
        for (entity in listOf(serverMatch, clientMatch)) {
            if (entity == null) continue
            if (!SimplifiedRoute.matchesRun(entity, route.name, entity.localId, route.steps)) {
                throw IOException("linked history deletion or identity fence")
            }
            val serverId = entity.serverId
            if (serverId != null && serverId != route.endTime) {
                throw IOException("linked history deletion or identity fence")
            }
        }
        return resolved
    }

    private suspend fun buildRoute(dao: RunDao, route: RouteRecord, request: PendingRequest): SimplifiedRoute {
        val run = dao.findRunById(route.startTime, route.name) ?: throw IOException("history row changed")
        if (!SimplifiedRoute.matchesRun(run, route.name, route.startTime, route.steps)) throw IOException("history row changed")
        // A route already built for this row and request generation is reused.
        synchronized(detailCache) { detailCache[cacheKey(request, run)] }?.let { return it }
        // Counting first avoids loading an oversized route at all.
        if (dao.countPoints(route.startTime, route.name) > 100000) throw IOException("history route too large")
        // Only outdoor, moving runs of supported sports get a drawn route.
        val loadedPoints = dao.loadLocationPoints(route.startTime, route.name)
            ?.takeIf {
                SimplifiedRoute.matchesRun(run, route.name, route.startTime, route.steps) &&
                    it.size <= 100000 && !run.indoorMode && run.source != "stationary" && run.sportType in ActivityTypes.supportedTypes
            }
            ?: return SimplifiedRoute.EMPTY
        val filteredPoints = ArrayList<LocationPointEntity?>(loadedPoints.size)
        loadedPoints.forEach { point ->
            val isScopedPoint = point != null &&
                route.name == point.ownerNamespace &&
                point.runLocalId == route.startTime
            // Points from another namespace or run become null rather than being dropped, so the
            // list keeps the loaded length.
            filteredPoints.add(if (isScopedPoint) point else null as LocationPointEntity?)
        }
        val segments = RunShareHelper.buildSpeedSegments(
            run.sportType,
            filteredPoints
        )
        return SimplifiedRoute.simplify(segments)
    }
}
