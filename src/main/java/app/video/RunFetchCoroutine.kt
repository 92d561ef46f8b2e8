/*
 * Fetches a run by local id within a namespace and returns the DAO's nullable result.
 */
package app.video

import com.example.relay_apk.db.RunDao
import com.example.relay_apk.db.RunEntity

private suspend fun runFetchCoroutine(runDao: RunDao, localId: Long, namespace: String): RunEntity? =
    runDao.findRunById(localId, namespace)
