/*
 * A suspending forwarder that passes this RunDaoImpl, ownerId, ownerNamespace and epochMs
 * unchanged to RunDao.runsByOwner.
 */
package app.run.dao

import com.example.relay_apk.db.RunDao

internal suspend fun RunDaoImpl.runByOwnerQuery(
    ownerId: Long,
    ownerNamespace: String,
    epochMs: Long,
) = RunDao.runsByOwner(this@runByOwnerQuery, ownerId, ownerNamespace, epochMs)
