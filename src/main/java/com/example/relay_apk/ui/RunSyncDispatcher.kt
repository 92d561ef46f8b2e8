/*
 * Offers static entry points that move run queries and updates onto IO coroutines, usually handing
 * the result to a listener. Its writes follow the lease, ownership check, DAO call, listener order
 * used by RunRecordWriter. isClaimableBy is the shared ownership rule.
 */
package com.example.relay_apk.ui

import android.content.Context
import app.achievements.AppSupport
import app.backup.AppUtils
import app.session.JsonCallback2
import app.session.SessionManager
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.sync.PendingRunUploader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object RunSyncDispatcher : JsonCallback2 {

    /**
     * Returns at once; MergeRunsCoroutine does the work and reports to the listener.
     */
    @JvmStatic fun requestSync(context: Context, owner: String, cloudPullUrl: String?, listener: ItemsListener) {
        CoroutineScope(Dispatchers.IO).launch { MergeRunsCoroutine(context, owner, cloudPullUrl, listener) }
    }

    @JvmStatic fun loadRun(ctx: Context, ownerNamespace: String, id: Long, cloudPullUrl: String?, listener: ResultListener) {
        CoroutineScope(Dispatchers.IO).launch { RunLookupCoroutine(listener, ownerNamespace, ctx, id, cloudPullUrl) }
    }

    @JvmStatic fun noteRejected(ctx: Context, ownerNamespace: String, reason: String, id: Long) {
        // Unlike the other entry points, this takes the lease on the calling thread before
        // launching, and it returns silently with no callback when the lease is busy.
        if (!AppUtils.acquireDataLease()) return
        CoroutineScope(Dispatchers.IO).launch { RunStatusUpdater(ctx, id, ownerNamespace, reason) }
    }

    @JvmStatic fun updateRun(ctx: Context, owner: String, localCacheUrl: String?, status: String?, syncedAfter: Long, fromTime: Long?, toTime: Long?, pageSize: Int, listener: ResultCallback2) {
        CoroutineScope(Dispatchers.IO).launch { HistoryQueryCoroutine(owner, pageSize, fromTime, toTime, listener, status, ctx, localCacheUrl, syncedAfter) }
    }

    @JvmStatic fun deleteRun(ctx: Context, id: Long, ownerNamespace: String, listener: RunNoteListener) {
        CoroutineScope(Dispatchers.IO).launch { loadRouteCoroutine(ctx, id, ownerNamespace, listener) }
    }

    /**
     * The lease is acquired inside the coroutine. Each early return@launch inside the try still
     * reaches the finally, which releases it.
     */
    @JvmStatic fun updateRunRecord(ctx: Context, id: Long, ownerNamespace: String, endTime: Long, sessionJson: String, listener: ResultCallback3) { CoroutineScope(Dispatchers.IO).launch { if (!AppUtils.acquireDataLease()) { listener.onResult("local_data_busy", false); return@launch }; try {
        if (!isClaimableBy(ctx, ownerNamespace)) { listener.onResult("owner_changed", false); return@launch }
        // User-key owners go through updateRunByUserKey; any other namespace, including
        // "legacy:unclaimed", uses updateRunLegacy.
        val dao = AppDatabase.getInstance(ctx).getRunDao(); val updated = if (AppSupport.isUserKey(ownerNamespace)) dao.updateRunByUserKey(id, ownerNamespace, endTime, sessionJson) else dao.updateRunLegacy(id, ownerNamespace, endTime, sessionJson)
        // Only user-key records schedule an upload, and enqueue errors do not change the reported
        // result.
        if (updated && AppSupport.isUserKey(ownerNamespace)) runCatching { PendingRunUploader.enqueueOnce(ctx) }; listener.onResult(if (updated) null else "record_missing_or_changed", updated)
    } catch (e: Throwable) { listener.onResult(e.message ?: "note_update_failed", false) } finally { AppUtils.releaseDataLease() } } }

    /**
     * Both JsonCallback2 callbacks ignore their arguments.
     */
    override fun onSuccess(result: JSONObject?) {}
    override fun onError(error: String?) {}

    /**
     * The literal "legacy:unclaimed" can be claimed by any caller; any other owner must match the
     * current SessionManager user.
     */
    @JvmStatic fun isClaimableBy(context: Context, callerOwner: String): Boolean = callerOwner == "legacy:unclaimed" || AppSupport.isCurrentUser(SessionManager(context), callerOwner)
}
