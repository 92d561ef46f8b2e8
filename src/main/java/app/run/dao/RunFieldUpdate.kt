package app.run.dao

import com.example.relay_apk.db.RunDao

// Runs RunDao's own implementation, not this class's override.
suspend fun RunDao2.runFieldUpdate(
    runLocalId: Long,
    ownerNamespace: String,
    timestamp: Long,
    noteValue: String,
    feelTags: String
) {
    // noteValue and feelTags are non-null here, though the note and feelTagsCsv columns allow
    // NULL.
    RunDao.updateRunFields(this, runLocalId, ownerNamespace, timestamp, noteValue, feelTags)
}
