package app.relay.upload

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.session.Account
import app.session.SessionManager
import com.example.relay_apk.db.RunDao
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.sync.PendingRunUploader
import java.util.concurrent.TimeUnit

/**
 * Schedules background uploads of pending runs and records upload failures.
 */
object RunSyncHelper {

    /**
     * Schedule a delayed background upload of pending RunEntity
     * rows for the current account.
     */
    @JvmStatic
    fun schedulePendingUpload(ctx: Context) {
        // Account-scoped: if there is no current account there is nothing
        // to upload, so skip scheduling.
        val account = Account.fromSession(SessionManager(ctx)) ?: return
        val request = OneTimeWorkRequestBuilder<PendingRunUploader>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInitialDelay(30, TimeUnit.SECONDS)
            .addTag("fpsr.pending-run-uploader-account-bound")
            .build()
        // The account id in the name keeps one account's request from replacing another's.
        val workName = "fpsr.pending-run-uploader-once." + account.id
        // REPLACE cancels any queued request under this name, so repeated calls collapse into one
        // pending upload per account and restart the 30-second delay.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            workName,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /**
     * Mark a run as failed (or server-deleted for HTTP 410) with the given reason.
     * Returns true only when the row was updated and the code was not 410.
     */
    suspend fun markRunFailed(
        dao: RunDao,
        entity: RunEntity,
        httpCode: Int,
        reason: String?,
    ): Boolean {
        val status = if (httpCode == 410) "server_deleted" else "failed"
        // Null reason becomes empty, and longer text is cut to 200 characters, e.g. code 500 with
        // null gives "HTTP 500: ".
        val error = "HTTP $httpCode: ${(reason ?: "").take(200)}"
        val updated = dao.markFailed(
            entity.localId,
            entity.ownerNamespace,
            entity.startedAtEpochMs,
            status,
            error,
        )
        // A 410 returns false even when the row was updated.
        return httpCode != 410 && updated
    }

}
