/*
 * Deletes one run row under the shared data lease. After a delete it clears the run's cached share
 * posters and, for guest or local owners, retires its game report. The result goes to the save
 * callback as a reason and a success flag.
 */
package com.example.relay_apk.ui

import app.achievements.AppSupport
import app.backup.AppUtils
import app.workout.CoachHelpers
import com.example.relay_apk.db.AppDatabase
import java.io.IOException

class DeleteRunRecordTask(val callback: SaveRunCallback, val activity: SaveRunActivity, val ownerNamespace: String, val localId: Long, val startedAt: Long) {
    suspend operator fun invoke() {
        if (!AppUtils.acquireDataLease()) { callback.onResult("local_data_busy", false); return }
        try {
            if (!RunSyncDispatcher.isClaimableBy(activity, ownerNamespace)) { callback.onResult("owner_changed", false); return }
            val dao = AppDatabase.getInstance(activity).getRunDao()
            // The row is read before deleting so its server id is still there for the poster
            // cleanup. A missing row falls back to server id 0.
            val entity = dao.findRun(localId, ownerNamespace)
            // Takes the local id, owner and start time. A false result is reported as
            // record_missing_or_changed.
            val deleted = dao.deleteRun(localId, ownerNamespace, startedAt)
            if (deleted) {
                RunShareHelper.clearPosterCacheForRun(localId, entity?.serverId ?: 0L, activity, ownerNamespace)
                if (AppSupport.isGuestOrLocalUser(ownerNamespace)) {
                    // The row is already gone, so a failed report cleanup does not change the
                    // result reported to the caller.
                    CoachHelpers.retireGameReport(localId, startedAt, activity, ownerNamespace)
                }
            }
            callback.onResult(if(deleted)null else "record_missing_or_changed",deleted)
        } catch (error: Throwable) {
            // Any throwable becomes a failure with its message, or record_delete_failed when it
            // has none. The finally releases the lease either way.
            callback.onResult(error.message ?: "record_delete_failed",false)
        } finally { AppUtils.releaseDataLease() }
    }
}
