/*
 * Forwards to RunDao.allRuns, passing this RunDaoImpl as the argument.
 */
package app.run.dao

import com.example.relay_apk.db.RunDao

internal suspend fun RunDaoImpl.allRunsQuery() =
    RunDao.allRuns(this@allRunsQuery)
