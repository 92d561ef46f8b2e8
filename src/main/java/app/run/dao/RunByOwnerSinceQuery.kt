/*
 * Passes this RunDaoImpl with ownerId, ownerNamespace and sinceEpochMs, unchanged and in order, to
 * RunDao.runsByOwnerSince; it can only be called from a coroutine.
 */
package app.run.dao

import com.example.relay_apk.db.RunDao

internal suspend fun RunDaoImpl.runByOwnerSinceQuery(
    ownerId: Long,
    ownerNamespace: String,
    sinceEpochMs: Long,
) = RunDao.runsByOwnerSince(this@runByOwnerSinceQuery, ownerId, ownerNamespace, sinceEpochMs)
