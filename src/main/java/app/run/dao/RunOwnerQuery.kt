package app.run.dao

import com.example.relay_apk.db.RunDao
import com.example.relay_apk.db.RunEntity

// Runs RunDao's own implementation, not this class's override.
suspend fun RunDao2.runOwnerQuery(ownerNamespace: String, key: String): RunEntity? {
    // Callers must handle null, which the return type allows when no run matches.
    return RunDao.queryForOwner(this, ownerNamespace, key)
}
