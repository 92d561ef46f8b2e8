/*
 * Claims a stored run for an owner and, if its note has unsynced revisions, asks for a one-off
 * upload. execute releases a SyncGate that it does not acquire itself. In its finally block it
 * always calls callback.onRunSaved with the reloaded run or null.
 */
package com.example.relay_apk.ui

import android.content.Context
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.sync.PendingRunUploader
import gate.SyncGate
import app.dispatch.RouteLoadTask

internal class RunNoteSyncAction(
    private val context: Context,
    private val runId: Long,
    private val deviceId: String,
    private val ownerId: Long,
    private val callback: RouteLoadTask,
) {
    suspend fun execute() {
        var reloaded: RunEntity? = null
        try {
            val dao = AppDatabase.get(context).runDao()
            // Returning here still runs the finally block, so the callback receives null.
            val run = dao.getRun(runId, deviceId) ?: return
            if (dao.claimRun(runId, deviceId, run.startedAtEpochMs, app.achievements.AppSupport.userKey(ownerId))) {
                reloaded = dao.getRun(runId, deviceId)
                // For example, noteRevision 3 with noteSyncedRevision 2 means one edit still needs
                // uploading.
                if (reloaded != null && reloaded.noteRevision > reloaded.noteSyncedRevision) {
                    // runCatching keeps a scheduling error from skipping the callback.
                    runCatching { PendingRunUploader.enqueueOnce(context) }
                }
            }
        } catch (e: Exception) {
            // Failures are ignored; the callback still receives whatever was reloaded.
        } finally {
            SyncGate.release()
            callback.onRunSaved(reloaded)
        }
    }
}
