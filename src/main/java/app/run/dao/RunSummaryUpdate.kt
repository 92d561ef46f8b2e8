package app.run.dao

import com.example.relay_apk.db.RunDao

// Runs RunDao's own implementation, not this class's override.
suspend fun RunDao2.runSummaryUpdate(
    runLocalId: Long,
    ownerNamespace: String,
    timestamp: Long,
    syncStateValue: Int,
    lastSyncError: String
) {
    // Arguments pass through unchanged and in the same order to RunDao.updateRunSummary.
    RunDao.updateRunSummary(this, runLocalId, ownerNamespace, timestamp, syncStateValue, lastSyncError)
}
