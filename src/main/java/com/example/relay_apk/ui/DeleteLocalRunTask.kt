/*
 * Records a delete intent for one local run instead of removing the row. The outcome goes to the
 * tagged callback as a reason string and a success flag, with a null reason on success.
 */
package com.example.relay_apk.ui

import android.content.Context
import app.achievements.AppSupport
import app.backup.AppUtils
import app.relay.dispatch.TaggedTask
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.sync.PendingRunUploader

// Holds the shared data lease for the whole operation; it is released on every path.
class DeleteLocalRunTask(val callback: TaggedTask, val ownerNamespace: String, val context: Context, val localId: Long, val startedAt: Long) {
    suspend operator fun invoke() {
        // The return comes before the try, so a lease that was never taken is never released.
        if (!AppUtils.acquireDataLease()) { callback.onResult("local_data_busy", false); return }
        try {
            // Both the user-key check and the claimability check must pass, otherwise
            // owner_changed is reported.
            val accountOwns = AppSupport.isUserKey(ownerNamespace) && RunSyncDispatcher.isClaimableBy(context, ownerNamespace)
            if (!accountOwns) { callback.onResult("owner_changed", false); return }
            val deleted = AppDatabase.getInstance(context).getRunDao().markDeleteIntent(localId, ownerNamespace, startedAt)
            // An upload that fails to enqueue is swallowed, so the intent still counts as a
            // success.
            if (deleted) runCatching { PendingRunUploader.enqueueOnce(context) }
            callback.onResult(if (deleted) null else "record_missing_or_changed", deleted)
        } catch (error: Throwable) { callback.onResult(error.message ?: "delete_intent_failed", false) }
        finally { AppUtils.releaseDataLease() }
    }
}
