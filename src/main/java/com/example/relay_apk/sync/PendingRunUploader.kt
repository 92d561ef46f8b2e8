/*
 * WorkManager job that uploads locally stored runs to the coach server. The companion schedules it
 * in two ways: a unique periodic request every 15 minutes, and a one-off request passed to
 * RunSyncHelper. doWork takes the shared SyncGate, runs drainOwnedRuns, and releases the gate in a
 * finally block so that a thrown error does not leave it held. drainOwnedRuns builds each payload,
 * sends it through post, and records the result in RunDao.
 */
package com.example.relay_apk.sync

import app.relay.upload.RunSyncHelper
import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunDao
import com.example.relay_apk.db.RunEntity
import gate.SyncGate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.upload.RunUploads
import app.achievements.AppSupport
import app.session.Account
import app.session.CoachApiClient
import app.session.JsonCallback2
import app.session.SessionManager
import com.example.relay_apk.db.AppDatabase
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class PendingRunUploader(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {
    companion object {
        private const val TAG = "PendingRunUploader"
        private const val WORK_NAME = "fpsr.pending-run-uploader"
        private const val WORK_NAME_ONE = "fpsr.pending-run-uploader-once"
        private const val WORK_TAG_ACCOUNT_BOUND = "fpsr.pending-run-uploader-account-bound"

        @JvmStatic
        fun cancelAccountBound(ctx: Context) {
            // Cancels every work request that carries this tag, whatever unique name it was queued
            // under.
            WorkManager.getInstance(ctx).cancelAllWorkByTag(WORK_TAG_ACCOUNT_BOUND)
        }

        @JvmStatic
        fun enqueue(ctx: Context) {
            // WorkManager holds the request until a connected network is available.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // Fifteen minutes is the shortest period WorkManager allows for periodic work.
            val req = PeriodicWorkRequestBuilder<PendingRunUploader>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // KEEP means a repeat call leaves an existing schedule and its timer untouched instead
            // of replacing it.
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        @JvmStatic
        fun enqueueOnce(ctx: Context) {
            RunSyncHelper.schedulePendingUpload(ctx)
        }

        /**
         * Records a failed upload attempt for [run].
         */
        @JvmStatic
        suspend fun persistHttpFailure(
            dao: RunDao,
            run: RunEntity,
            httpCode: Int,
            error: String,
        ) {
            RunSyncHelper.markRunFailed(
                dao = dao,
                entity = run,
                httpCode = httpCode,
                reason = error,
            )
        }
    }

    /**
     * Uploads the signed-in owner's finished runs that the server does not have yet. A run the
     * server refuses is marked failed; a failure of the network or the server retries later.
     */
    suspend fun drainOwnedRuns(): Result = withContext(Dispatchers.IO) {
        val session = SessionManager(applicationContext)
        val owner = AppSupport.currentUserKey(session)
        val account = Account.from(session)
        // Ends with success rather than retry when no valid owner key or account exists, so
        // nothing is retried before the next periodic run.
        if (owner == null || !AppSupport.isUserKey(owner) || account == null) return@withContext Result.success()
        val dao = AppDatabase.getInstance(applicationContext).getRunDao()
        var retry = false
        for (run in dao.getRunsPendingSync(owner)) {
            // Skips runs that already have a server id and runs marked for deletion.
            if (run.serverId != null || run.syncState == "delete_pending") continue
            val body = try {
                buildBody(run, dao.getLocationPoints(run.localId, owner))
            } catch (e: IllegalArgumentException) {
                // A run whose payload cannot be built is skipped and stays pending, so every later
                // pass tries it again.
                continue
            }
            val (code, reply) = post(session, account, body)
            // optLong gives 0 when "id" is missing, so a 200 reply without a positive id is
            // recorded as a failure with code 200 and is not retried.
            if (reply != null && reply.optLong("id") > 0L) {
                dao.markUploaded(run.localId, owner, run.startedAtEpochMs, reply.getLong("id").toString(), "synced")
            } else {
                persistHttpFailure(dao, run, code, reply?.toString() ?: "upload failed")
                // Only code 0 (no answer) or 5xx requests a retry. For example, 503 retries later,
                // while 422 only marks the run failed.
                if (code == 0 || code >= 500) retry = true
            }
        }
        // The retry decision is made once, after every pending run has been attempted in this
        // pass.
        if (retry) Result.retry() else Result.success()
    }

    /** Posts the run; gives the HTTP status (0 without an answer) and the answer on success. */
    private suspend fun post(session: SessionManager, account: Account, body: JSONObject): Pair<Int, JSONObject?> =
        suspendCancellableCoroutine { done ->
            CoachApiClient.getInstance(session).postToSession("/runs", body, account.userId, account.token, object : JsonCallback2 {
                override fun onSuccess(data: JSONObject) = done.resume(200 to data)
                override fun onError(reason: String) = done.resume(0 to null)
                // Any non-2xx reply resumes with its status and no body, so the caller cannot see
                // the error text.
                override fun onHttpError(statusCode: Int, body: String, retryAfter: String?) = done.resume(statusCode to null)
            })
        }

    fun buildBody(run: RunEntity, points: List<LocationPointEntity>): JSONObject {
        return RunUploads.buildUploadPayload(run, points)
    }

    override suspend fun doWork(): Result {
        // If another sync holds the gate, the job returns retry so WorkManager reschedules it with
        // backoff.
        if (!SyncGate.tryAcquire()) return Result.retry()
        return try {
            drainOwnedRuns()
        } finally {
            SyncGate.release()
        }
    }
}
