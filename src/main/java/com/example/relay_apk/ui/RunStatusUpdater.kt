package com.example.relay_apk.ui

import android.content.Context
import app.backup.AppUtils
import com.example.relay_apk.db.AppDatabase

/**
 * Marks the run finished with a status derived from the error message
 * (HTTP 410 -> server_deleted, otherwise failed), then releases the data lease.
 */
class RunStatusUpdater(
    private val context: Context,
    private val groupId: Long,
    private val runId: String,
    private val errorMessage: String?
) {
    suspend fun updateRunStatus() {
        try {
            val runDao = AppDatabase.getInstance(context).getRunDao()
            val run = runDao.getRun(groupId, runId)
            if (run != null) {
                // Only an exact "HTTP 410" or a message starting with "HTTP 410:" counts as
                // server_deleted; "HTTP 4100" or a null message is recorded as failed.
                val status = if (errorMessage != null && (errorMessage == "HTTP 410" || errorMessage.startsWith("HTTP 410:"))) {
                    "server_deleted"
                } else {
                    "failed"
                }
                runDao.markFinished(groupId, runId, run.startedAtEpochMs, status, errorMessage)
            }
        } finally {
            // Runs even when the lookup throws or the run is missing, so the data lease is always
            // released.
            AppUtils.releaseDataLease()
        }
    }
}
