/*
 * Passes this RunDaoImpl, the owner id and namespace and the from and to epoch bounds to
 * RunDao.runsInRangeForSport, unchanged and in order. sportType comes between the bounds and the
 * limit and offset paging values.
 */
package app.run.dao

import com.example.relay_apk.db.RunDao

internal suspend fun RunDaoImpl.runSportRangeQuery(
    ownerId: Long,
    ownerNamespace: String,
    fromEpochMs: Long,
    toEpochMs: Long,
    sportType: String,
    limit: Int,
    offset: Int,
) = RunDao.runsInRangeForSport(this@runSportRangeQuery, ownerId, ownerNamespace, fromEpochMs, toEpochMs, sportType, limit, offset)
