package app.fieldtest

import android.content.Context
import app.jaldaren.session.JaldaRenManager
import app.device.HudSessionManager
import app.session.ApiClient
import app.session.SessionManager
import com.example.relay_apk.run.RunRecordingService
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * Tiny per-run field test event recorder.
 *
 * Captures runtime events into a JSONL file under filesDir and keeps them
 * in an in-memory buffer that is sent to the server in batches.
 *
 * Designed to be:
 *  - crash-safe: each event is appended to disk so a crash mid-run still
 *    leaves a usable tail
 */
object FieldTestRecorder {
    /**
     * A null sessionId means no run is active, and log then does nothing.
     */
    @Volatile private var sessionId: String? = null
    private var runId: String? = null
    private var runStamp: Long = 0L
    private var appContext: Context? = null
    private var logFile: File? = null
    /**
     * Set once by startRun. CrashReporter chains to it after logging.
     */
    var previousHandler: Thread.UncaughtExceptionHandler? = null

    // In-memory batch buffer — events accumulate here in addition to the JSONL
    // file, then get sent every BATCH_SIZE events or BATCH_INTERVAL_MS ms.
    private val pendingEvents = ArrayList<JSONObject>()
    private var eventCount = 0L
    private var lastFlushTime = 0L
    private const val BATCH_SIZE = 20
    private const val BATCH_INTERVAL_MS = 30_000L

    /**
     * Begin a new field test session for the given run.
     */
    @Synchronized
    fun startRun(ctx: RunRecordingService, runType: String?, isIndoor: Boolean, runId: String?, runStamp: Long) {
        try {
            appContext = ctx.applicationContext
            // Taken from wall-clock milliseconds. It also names this run's JSONL file.
            sessionId = "ft_" + System.currentTimeMillis()
            this.runId = runId
            this.runStamp = runStamp
            val dir = File(appContext!!.filesDir, "fieldtest").also { it.mkdirs() }
            logFile = File(dir, "${sessionId}.jsonl")
            eventCount = 0L
            lastFlushTime = System.currentTimeMillis()
            // Install crash hook once per process so unexpected crashes get
            // logged before the process dies.
            try {
                // This guard stops a later run from capturing our own CrashReporter as the
                // previous handler, which would make it chain to itself.
                if (previousHandler == null) {
                    previousHandler = Thread.getDefaultUncaughtExceptionHandler()
                    Thread.setDefaultUncaughtExceptionHandler(CrashReporter())
                }
            } catch (_: Throwable) {}
            log("run_start", mapOf(
                "type" to (runType ?: "?"),
                "indoor" to isIndoor,
                "watch" to runCatching { JaldaRenManager.getInstance(appContext!!).hasConnectedDevice() }.getOrDefault(false),
                "glass" to runCatching { HudSessionManager.getInstance(appContext!!).isReady() }.getOrDefault(false),
                "sdk" to android.os.Build.VERSION.SDK_INT,
                "model" to android.os.Build.MODEL,
            ))
        } catch (e: Throwable) {
            // Never let field-test instrumentation break the actual run.
        }
    }

    /**
     * Discard an in-progress field test session without uploading it.
     */
    @Synchronized
    fun discardRun(runStamp: Long, runId: String) {
        // Only the active run can be discarded: both ids must match and the stamp must be
        // positive. Stale or mismatched calls are ignored.
        if (runId != this.runId || runStamp <= 0L || runStamp != this.runStamp) return
        pendingEvents.clear()
        sessionId = null
        this.runId = null
        this.runStamp = 0L
        val f = logFile
        logFile = null
        if (f != null) {
            try { f.delete() } catch (_: Throwable) {}
        }
    }

    /**
     * Log a single event. Safe to call from any thread; no-op if no run is active.
     * [data] is optional structured payload — keep values primitive/String for JSON safety.
     */
    @Synchronized
    fun log(kind: String, data: Map<String, Any?>? = null) {
        try {
            // No active run, so the event is neither written to disk nor buffered.
            if (sessionId == null) return
            val ev = JSONObject().apply {
                put("ts", System.currentTimeMillis())
                put("kind", kind)
                if (data != null) put("data", JSONObject(data))
            }
            // Buffer in memory and append to file so we have a durable record even
            // if the process is killed before a batch flush.
            logFile?.let { f ->
                FileOutputStream(f, true).use { fos ->
                    fos.write((ev.toString() + "\n").toByteArray(Charsets.UTF_8))
                }
            }
            pendingEvents.add(ev)
            val now = System.currentTimeMillis()
            // Flushes on the 20th buffered event, or on the first event 30 s or more after the
            // last flush attempt.
            if (pendingEvents.size >= BATCH_SIZE || now - lastFlushTime >= BATCH_INTERVAL_MS) {
                flush()
            }
        } catch (_: Throwable) {
            // Same rule: never break the run.
        }
    }

    /**
     * Send buffered events to the server at /testlog/batch.
     * Buffered events are dropped when there is no token or the session is a guest.
     */
    @Synchronized
    fun flush() {
        try {
            // Reset before the early returns, so even a flush that sends nothing restarts the 30 s
            // interval.
            lastFlushTime = System.currentTimeMillis()
            val ctx = appContext ?: return
            val sid = sessionId ?: return
            if (pendingEvents.isEmpty()) return

            val sm = SessionManager(ctx)
            // Without a token, or for a guest session, buffered events are dropped rather than
            // kept. Only the JSONL copy remains.
            if (sm.getToken() == null || sm.isGuest) {
                pendingEvents.clear()
                return
            }

            val evArr = org.json.JSONArray()
            for (ev in pendingEvents) evArr.put(ev)
            // The buffer is cleared before the post, so a failed request never resends these
            // events.
            pendingEvents.clear()
            val body = JSONObject()
                .put("session_id", sid)
                .put("events", evArr)

            ApiClient.getInstance(SessionManager(ctx)).postUnauthenticated("/testlog/batch", body, null)
        } catch (_: Throwable) {
        }
    }

    /**
     * Finalize the current session: append a summary event, flush the buffer to
     * the server, then clear state.
     */
    @Synchronized
    fun stopRun(summary: Map<String, Any?>) {
        try {
            // Copied so the caller's map is not modified.
            val full = HashMap<String, Any?>(summary)
            full["watch"] = runCatching { JaldaRenManager.getInstance(appContext!!).hasConnectedDevice() }.getOrDefault(false)
            full["glass"] = runCatching { HudSessionManager.getInstance(appContext!!).isReady() }.getOrDefault(false)
            log("run_stop", full)
            flush()
            // Cleared after the final flush. appContext and logFile keep their values until the
            // next startRun.
            sessionId = null
            runId = null
            runStamp = 0L
        } catch (_: Throwable) {}
    }
}
