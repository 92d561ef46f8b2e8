/*
 * Records watch frames for the currently bound account into a per-scope event store and hands them
 * to a background upload worker. start reads the scope and opens the store, onFrame validates and
 * appends numbered payloads, and stop enqueues an upload when anything was written, then clears
 * state. Shared state is guarded by this object's lock, and each frame re-checks the account
 * binding, dropping state when it changes. cancelAll and scheduleUpload discard pending work and
 * stored files, for every scope or for one.
 */
package app.fieldtest

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.example.relay_apk.run.RunRecordingService
import com.example.relay_apk.test.GarminCalibrationUploadWorker
import app.plan.DispatchingCallback
import org.json.JSONObject
import app.session.IdentityStore
import app.session.SessionManager
import java.io.File
import java.util.concurrent.TimeUnit

object CalibrationUploadManager {

    /**
     * Recording state is set by start and cleared by reset; all writes happen under this object's
     * lock, which is also the only place frameSequence is touched.
     */
    @Volatile private var scopedStore: EventFileStore? = null
    @Volatile private var activeScope: CalibrationScope? = null
    @Volatile private var activeSessionId: String? = null
    @Volatile private var activeOwnershipEpoch: Long = 0
    private var frameSequence: Long = 0

    @Synchronized
    fun start(service: RunRecordingService, ownershipEpoch: Long) {
        // Clearing first means a start that fails or finds no valid scope leaves nothing from the
        // previous run.
        reset()
        try {
            val appContext = service.applicationContext
            val scope = readActiveScope(appContext) ?: return

            activeScope = scope
            activeOwnershipEpoch = ownershipEpoch
            // E.g. epoch 5 gives "garmin_5_" plus the first 16 of the hash's 32 hex characters.
            activeSessionId = "garmin_${ownershipEpoch}_${scope.computeScopeHash().take(16)}"
            scopedStore = createScopedStore(appContext, scope)
        } catch (_: Throwable) {
            reset()
        }
    }

    fun onFrame(service: RunRecordingService, messageUuid: String?, data: JSONObject) {
        // Taken before the lock, so waiting on a concurrent call does not shift the capture time.
        val capturedAtMs = System.currentTimeMillis()
        synchronized(this) {
            if (!isValidFrame(messageUuid, data)) return
            try {
                val scope = activeScope ?: return
                val appContext = service.applicationContext
                // The binding is reread for each frame; if the account or device changed,
                // recording stops and later frames are dropped until start runs again.
                if (!isActiveScope(appContext, scope)) {
                    reset()
                    return
                }
                val sessionId = activeSessionId ?: return
                val store = scopedStore ?: return

                // Incremented only after every check passes, so seq counts written frames starting
                // at 1.
                frameSequence++

                store.write(
                    buildPayload(
                        streamId = sessionId,
                        streamStartedAtMs = activeOwnershipEpoch,
                        seq = frameSequence,
                        capturedAtMs = capturedAtMs,
                        data = data,
                    ),
                )
            } catch (_: Throwable) {
            }
        }
    }

    @Synchronized
    fun stop(service: RunRecordingService) {
        try {
            val scope = activeScope
            val store = scopedStore
            // An upload is only queued when the store holds events; reset runs even if this
            // throws.
            if (scope != null && store != null && store.count() > 0) {
                enqueueUpload(service.applicationContext, scope)
            }
        } catch (_: Throwable) { }
        reset()
    }

    @Synchronized
    fun cancelAll(ctx: Context) {
        reset()
        val appContext = ctx.applicationContext
        try {
            WorkManager.getInstance(appContext)
                .cancelAllWorkByTag("garmin-calibration-upload")
        } catch (_: Throwable) { }
        try {
            // Removes the stored events of every scope, not only the active one.
            val scopedRoot = File(appContext.filesDir, "garmin_calibration/scoped")
            scopedRoot.deleteRecursively()
        } catch (_: Throwable) { }
    }

    @Synchronized
    fun scheduleUpload(
        ownershipEpoch: Long,
        ownerUserId: Long,
        ctx: Context,
        publicDeviceId: String,
    ) {
        val scope = CalibrationScope(
            publicDeviceId = publicDeviceId,
            ownershipEpoch = ownershipEpoch,
            ownerUserId = ownerUserId,
        )
        if (!scope.isValid()) return
        // If this scope is being recorded, recording state is cleared before its files are
        // removed.
        if (activeScope == scope) reset()

        val appContext = ctx.applicationContext
        try {
            WorkManager.getInstance(appContext)
                .cancelUniqueWork("garmin-calibration-upload-${scope.computeScopeHash()}")
        } catch (_: Throwable) { }
        try {
            val scopeDir = File(appContext.filesDir, "garmin_calibration/scoped/${scope.computeScopeHash()}")
            scopeDir.deleteRecursively()
        } catch (_: Throwable) { }
    }

    fun readActiveScope(appContext: Context): CalibrationScope? {
        val session = SessionManager(appContext)
        val binding = IdentityStore(appContext, 0).readBinding()
        // Any binding whose index is not 2 yields no scope.
        if (binding.index != 2) return null
        val token = session.getToken()
        val isGuest = session.isGuest()
        val userId = session.getUserId()
        if (token.isNullOrBlank() || isGuest || userId <= 0L) {
            return null
        }
        // A target of another type makes this cast throw, as does a non-String context below;
        // start and onFrame catch that.
        val device = binding.target as DispatchingCallback? ?: return null
        // The bound device must belong to the signed-in user and carry a positive sequence, which
        // becomes the ownership epoch.
        if (device.id != userId || device.sequence <= 0L) return null
        val scope = CalibrationScope(
            device.context as String,
            device.sequence,
            device.id,
        )
        return scope.takeIf { it.isValid() }
    }

    fun isActiveScope(appContext: Context, expected: CalibrationScope): Boolean {
        // Compares by data-class equality, so all three fields must match; a null reading never
        // matches.
        return expected == readActiveScope(appContext)
    }

    fun createScopedStore(appContext: Context, scope: CalibrationScope): EventFileStore {
        val dir = File(appContext.filesDir, "garmin_calibration/scoped/${scope.computeScopeHash()}")
        return EventFileStore(dir)
    }

    fun enqueueUpload(context: Context, scope: CalibrationScope) {
        if (!scope.isValid()) return
        val input = Data.Builder()
            .putString("public_device_id", scope.publicDeviceId)
            .putLong("ownership_epoch", scope.ownershipEpoch)
            .putLong("owner_user_id", scope.ownerUserId)
            .build()
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<GarminCalibrationUploadWorker>()
            .setConstraints(constraints)
            .setInitialDelay(30, TimeUnit.SECONDS)
            .setInputData(input)
            .addTag("garmin-calibration-upload")
            .build()

        // KEEP leaves an already queued upload for the same scope in place and drops this request;
        // the request waits 30 seconds and needs a network connection.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "garmin-calibration-upload-${scope.computeScopeHash()}",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * The lock is reentrant, so synchronized callers can call this without blocking.
     */
    @Synchronized
    private fun reset() {
        scopedStore = null
        activeScope = null
        activeSessionId = null
        activeOwnershipEpoch = 0
        frameSequence = 0
    }

    private fun isValidFrame(messageUuid: String?, data: JSONObject): Boolean {
        val uuid = messageUuid ?: return false
        // Frames with any other app id, compared ignoring case, are rejected.
        if (!"YOUR_CONNECT_IQ_APP_UUID".equals(uuid, ignoreCase = true)) return false

        val frameSeq = data.opt("frameSeq")
        val elapsedSec = data.opt("elapsedSec")
        if (!isInRangeInteger(frameSeq, min = 1L, max = Long.MAX_VALUE)) return false
        // frameSeq must be a whole number of at least 1, and elapsedSec a whole number from 0 to
        // 604800.
        if (!isInRangeInteger(elapsedSec, min = 0L, max = 604_800L)) return false

        // Metric fields only need to be present, numeric and finite here; buildPayload applies
        // ranges later and omits out-of-range values, e.g. heartRate 350 passes here but
        // heart_rate is left out.
        val hrDouble = when (val v = data.opt("heartRate")) { is Number -> v.toDouble(); else -> return false }
        if (!hrDouble.isFinite()) return false
        val cadenceDouble = when (val v = data.opt("cadence")) { is Number -> v.toDouble(); else -> return false }
        if (!cadenceDouble.isFinite()) return false
        val speedDouble = when (val v = data.opt("speed")) { is Number -> v.toDouble(); else -> return false }
        if (!speedDouble.isFinite()) return false
        val distanceDouble = when (val v = data.opt("distanceM")) { is Number -> v.toDouble(); else -> return false }
        if (!distanceDouble.isFinite()) return false
        val altitudeDouble = when (val v = data.opt("altitude")) { is Number -> v.toDouble(); else -> return false }
        if (!altitudeDouble.isFinite()) return false

        return true
    }

    private fun isInRangeInteger(value: Any?, min: Long, max: Long): Boolean {
        val doubleVal = when (value) { is Number -> value.toDouble(); else -> return false }
        if (!doubleVal.isFinite()) return false
        val longVal = when (value) { is Number -> value.toLong(); else -> return false }
        // Rejects fractional values: 3.5 converts to 3, and 3.0 differs from 3.5.
        if (doubleVal != longVal.toDouble()) return false
        return longVal in min..max
    }

    fun buildPayload(
        streamId: String,
        streamStartedAtMs: Long,
        seq: Long,
        capturedAtMs: Long,
        data: JSONObject,
    ): JSONObject {
        val json = JSONObject()
        json.put("schema_version", 1)
        json.put("source", "garmin_connect_iq")
        // seq is zero-padded to 10 digits, e.g. seq 42 gives "_0000000042", so ids up to 10 digits
        // sort in order within a stream.
        json.put("event_id", "${streamId}_${seq.toString().padStart(10, '0')}")
        json.put("stream_id", streamId)
        json.put("seq", seq)
        json.put("captured_at_ms", capturedAtMs)
        json.put("stream_started_at_ms", streamStartedAtMs)

        copyLongIfInRange(json, "watch_seq", data, "frameSeq", Long.MAX_VALUE)
        copyLongIfInRange(json, "elapsed_sec", data, "elapsedSec", 604_800L)
        copyLongIfInRange(json, "heart_rate", data, "heartRate", 300L)
        copyLongIfInRange(json, "cadence", data, "cadence", 400L)
        copyDoubleIfInRange(json, "speed_mps", data, "speed", min = 0.0, max = 40.0)
        copyDoubleIfInRange(json, "distance_m", data, "distanceM", min = 0.0, max = 1_000_000.0)
        copyDoubleIfInRange(json, "altitude_m", data, "altitude", min = -1_000.0, max = 20_000.0)

        return json
    }

    private fun copyLongIfInRange(target: JSONObject, targetKey: String, source: JSONObject, sourceKey: String, max: Long) {
        if (!source.has(sourceKey) || source.isNull(sourceKey)) return
        // Numbers are truncated, e.g. heartRate 72.9 is stored as 72; values optLong cannot
        // convert fall back to Long.MIN_VALUE and fail the 0..max check, as does any negative
        // value.
        val value = source.optLong(sourceKey, Long.MIN_VALUE)
        if (value in 0..max) target.put(targetKey, value)
    }

    private fun copyDoubleIfInRange(
        target: JSONObject, targetKey: String, source: JSONObject,
        sourceKey: String, min: Double, max: Double,
    ) {
        if (!source.has(sourceKey) || source.isNull(sourceKey)) return
        // Unconvertible values become NaN and are dropped by the finite check.
        val value = source.optDouble(sourceKey, Double.NaN)
        if (value.isFinite() && value in min..max) target.put(targetKey, value)
    }
}
