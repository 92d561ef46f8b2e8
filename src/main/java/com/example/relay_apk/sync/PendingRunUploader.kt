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
            // Cancels every request carrying this tag, no matter which caller enqueued it.
            WorkManager.getInstance(ctx).cancelAllWorkByTag(WORK_TAG_ACCOUNT_BOUND)
        }

        @JvmStatic
        fun enqueue(ctx: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // Fifteen minutes is WorkManager's minimum periodic interval. Each run waits until a
            // network connection is available.
            val req = PeriodicWorkRequestBuilder<PendingRunUploader>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an already scheduled request in place, so calling this repeatedly never
            // resets its timing.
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
                run = run,
                httpCode = httpCode,
                error = error,
            )
        }
    }

    suspend fun drainOwnedRuns(): Result = withContext(Dispatchers.IO) {
        Result.success()
    }

    fun buildBody(run: RunEntity, points: List<LocationPointEntity>): JSONObject {
        return RunUploads.buildUploadPayload(run, points)
    }

    override suspend fun doWork(): Result {
        // When the gate is held elsewhere, this returns retry instead of running concurrently.
        // Release happens only after a successful acquire.
        if (!SyncGate.tryAcquire()) return Result.retry()
        return try {
            drainOwnedRuns()
        } finally {
            SyncGate.release()
        }
    }
}
