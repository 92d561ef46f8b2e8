/*
 * Finds a user's run by server id or run key, writes the new note revision under a data lease when
 * uploading is enabled, schedules an upload if the note is ahead of its synced revision, and
 * reports the resulting row to the callback. Claimability is checked again before the write and
 * before scheduling, and any exception reports null.
 */
package com.example.relay_apk.ui

import android.content.Context
import app.backup.AppUtils
import com.example.relay_apk.db.AppDatabase
import app.achievements.AppSupport
import app.upload.RunUploads
import app.relay.upload.RunSyncHelper

suspend fun runSyncCoroutine2(
    userId: String,
    context: Context,
    callback: RunDetailUpdater,
    runId: Long,
    runKey: String?,
    uploadEnabled: Boolean,
    noteText: String,
    noteRevision: Int,
    syncedRevision: Int,
) {
    try {
        // Stops before any database access when the id is not a user key or the user cannot claim
        // sync work.
        if (!AppSupport.isUserKey(userId) || !RunSyncDispatcher.isClaimableBy(context, userId)) {
            callback.showRun(null)
            return
        }
        val dao = AppDatabase.getInstance(context).getRunDao()
        val byServerId = if (runId > 0) dao.findByServerId(runId, userId) else null
        // If the server-id match rebuilds to a different local run id than runKey, null is
        // reported. With no server match, the lookup falls back to the run key.
        val entity = if (byServerId != null && runKey != null &&
            RunUploads.buildLocalRunId(byServerId.localId, byServerId.startedAtEpochMs) != runKey
        ) {
            callback.showRun(null)
            return
        } else byServerId ?: runKey?.let { dao.findByRunKey(userId, it) }

        var current = entity
        // Rows in delete_pending are never edited. If the lease is not acquired, nothing is
        // written, but the existing row is still reported.
        if (uploadEnabled && entity != null && entity.syncState != "delete_pending" &&
            AppUtils.acquireDataLease()
        ) {
            try {
                if (RunSyncDispatcher.isClaimableBy(context, userId)) {
                    // Links the server id only when the row has none and runId is positive.
                    if (entity.serverId == null && runId > 0) {
                        dao.linkServerId(entity.localId, userId, entity.startedAtEpochMs, runId)
                    }
                    dao.updateNote(
                        entity.localId,
                        userId,
                        entity.startedAtEpochMs,
                        runId,
                        noteText,
                        noteRevision,
                        syncedRevision,
                    )
                    // Reads the row again so the upload check below sees the revisions just
                    // written.
                    current = dao.findByLocalId(entity.localId, userId)
                }
            } finally {
                // The finally block releases the lease even when a DAO call throws.
                AppUtils.releaseDataLease()
            }
        }
        // Schedules only when serverId equals runId, noteRevision exceeds noteSyncedRevision (for
        // example 3 > 2) and there is no note_conflict. runCatching keeps a scheduling failure
        // from changing the reported row.
        if (uploadEnabled && current != null && current.serverId == runId &&
            current.noteRevision > current.noteSyncedRevision &&
            current.noteSyncError != "note_conflict" &&
            RunSyncDispatcher.isClaimableBy(context, userId)
        ) {
            runCatching { RunSyncHelper.schedulePendingUpload(context) }
        }
        callback.showRun(current)
    } catch (e: Exception) {
        callback.showRun(null)
    }
}
