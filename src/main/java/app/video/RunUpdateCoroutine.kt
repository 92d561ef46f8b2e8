/*
 * Updates the run with this local id in the namespace and returns the DAO's Int result.
 */
package app.video

import com.example.relay_apk.db.RunDao

private suspend fun runUpdateCoroutine(runDao: RunDao, localId: Long, namespace: String): Int =
    runDao.updateRun(localId, namespace)
