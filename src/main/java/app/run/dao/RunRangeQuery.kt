/*
 * Passes this RunDaoImpl, the owner id and namespace, the from and to epoch bounds and the limit
 * and offset paging values, unchanged and in order, to RunDao.runsInRange.
 */
package app.run.dao

import com.example.relay_apk.db.RunDao

internal suspend fun RunDaoImpl.runRangeQuery(
    ownerId: Long,
    ownerNamespace: String,
    fromEpochMs: Long,
    toEpochMs: Long,
    limit: Int,
    offset: Int,
) = RunDao.runsInRange(this@runRangeQuery, ownerId, ownerNamespace, fromEpochMs, toEpochMs, limit, offset)
