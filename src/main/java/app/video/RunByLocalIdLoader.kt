/*
 * Reloads a run from the DAO by the given entity's localId within a namespace.
 */
package app.video

import com.example.relay_apk.db.RunDao
import com.example.relay_apk.db.RunEntity

private suspend fun runByLocalIdLoader(
    runDao: RunDao,
    runEntity: RunEntity,
    namespace: String,
): RunEntity? = runDao.findRunById(runEntity.localId, namespace)
