/*
 * Passes this RunDaoImpl with ownerId, ownerNamespace and untilEpochMs, unchanged and in order, to
 * RunDao.runsByOwnerUntil; it can only be called from a coroutine.
 */
package app.run.dao

import com.example.relay_apk.db.RunDao

internal suspend fun RunDaoImpl.runByOwnerUntilQuery(
    ownerId: Long,
    ownerNamespace: String,
    untilEpochMs: Long,
) = RunDao.runsByOwnerUntil(this@runByOwnerUntilQuery, ownerId, ownerNamespace, untilEpochMs)
