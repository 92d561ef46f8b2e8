/*
 * Hands this RunDaoImpl, localId and ownerNamespace, in that order, to RunDao.runByLocalId.
 */
package app.run.dao

import com.example.relay_apk.db.RunDao

internal suspend fun RunDaoImpl.runByLocalIdQuery(
    localId: Long,
    ownerNamespace: String,
) = RunDao.runByLocalId(this@runByLocalIdQuery, localId, ownerNamespace)
