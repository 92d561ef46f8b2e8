/*
 * Forwards this RunDaoImpl, the owner id and namespace, the from and to epoch bounds and
 * distanceMeters, in declaration order, to RunDao.runsInRangeWithDistance.
 */
package app.run.dao

import com.example.relay_apk.db.RunDao

internal suspend fun RunDaoImpl.runDistanceQuery(
    ownerId: Long,
    ownerNamespace: String,
    fromEpochMs: Long,
    toEpochMs: Long,
    distanceMeters: Double,
) = RunDao.runsInRangeWithDistance(this@runDistanceQuery, ownerId, ownerNamespace, fromEpochMs, toEpochMs, distanceMeters)
