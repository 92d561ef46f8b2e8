/*
 * A suspending wrapper that passes this RunDaoImpl and the key unchanged to RunDao.runByKey.
 */
package app.run.dao

import com.example.relay_apk.db.RunDao

internal suspend fun RunDaoImpl.runByKeyQuery(key: String) =
    RunDao.runByKey(this@runByKeyQuery, key)
