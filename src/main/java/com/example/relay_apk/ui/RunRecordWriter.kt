/*
 * Saves edited start, end and media-count fields for one run while holding the shared data lease.
 * Every outcome is reported through app.onResult, with a null code on success or a short error
 * code otherwise.
 */
package com.example.relay_apk.ui

import app.achievements.AppSupport
import app.backup.AppUtils
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.sync.PendingRunUploader

class RunRecordWriter(
    private val app: ProxyRetentionCallback, private val callerOwner: String,
    private val context: RunDetailActivity, private val cloudRunPolicy: Boolean,
    private val startedAt: Long, private val endedAt: Long,
    private val contentUpdatedAt: Long, private val requiredMediaCount: Int,
    private val expectedMediaCount: Int, private val uploadSessionJson: String
) {
    suspend fun run() {
        // When the lease is busy, the method reports and returns before the try, so the finally
        // never releases a lease it did not take.
        if (!AppUtils.acquireDataLease()) { app.onResult("local_data_busy", false); return }
        try {
            // Returning here still runs the finally block, so the lease is released.
            if (!AppSupport.isUserKey(callerOwner) || !RunSyncDispatcher.isClaimableBy(context, callerOwner)) { app.onResult("owner_changed", false); return }
            val dao = AppDatabase.getInstance(context).getRunDao()
            // With cloudRunPolicy the session JSON is not written; otherwise updateRunSession
            // stores uploadSessionJson.
            val updated = if (cloudRunPolicy) dao.updateRunPages(startedAt, callerOwner, endedAt, contentUpdatedAt, requiredMediaCount, expectedMediaCount)
                else dao.updateRunSession(startedAt, callerOwner, endedAt, contentUpdatedAt, uploadSessionJson, requiredMediaCount, expectedMediaCount)
            // A failure to enqueue the upload is swallowed, so a successful update is still
            // reported as success.
            if (updated && cloudRunPolicy) runCatching { PendingRunUploader.enqueueOnce(context) }
            app.onResult(if (updated) null else "record_missing_or_changed", updated)
        } catch (error: Exception) { app.onResult(error.message ?: "note_conflict_resolution_failed", false) } finally { AppUtils.releaseDataLease() }
    }
}
