package app.run.dao

import com.example.relay_apk.db.RunDao

// Runs RunDao's own implementation, not this class's override.
suspend fun RunDao2.runTimingUpdate(
    runLocalId: Long,
    ownerNamespace: String,
    endedAtEpochMs: Long,
    durationSeconds: Long
) {
    // endedAtEpochMs is non-null here, though the endedAtEpochMs column allows NULL.
    RunDao.updateRunTiming(this, runLocalId, ownerNamespace, endedAtEpochMs, durationSeconds)
}
