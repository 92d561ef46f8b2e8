/*
 * In one database transaction, rereads a run, checks it against the earlier copy and the cloud
 * JSON, and then updates it.
 */
package app.video

import androidx.room.withTransaction
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunDao
import com.example.relay_apk.db.RunEntity
import java.io.IOException
import org.json.JSONObject
import app.video.RunShareExporter.verifyCloudLocalMatch
import app.video.RunShareExporter.verifyLocalRunUnchanged

private suspend fun runSaveCoroutine(
    database: AppDatabase,
    runDao: RunDao,
    runEntity: RunEntity,
    namespace: String,
    json: JSONObject,
    localId: Long,
    facts: CloudFacts,
): Pair<RunEntity, Int> = database.withTransaction {
    // The row is reread inside the transaction so that the checks and the update work on the same
    // row; a missing row throws IOException and ends the transaction.
    val saved = runDao.findRunById(runEntity.localId, namespace)
        ?: throw IOException("本机运动记录已删除")
    verifyLocalRunUnchanged(runEntity, saved)
    verifyCloudLocalMatch(json, localId, facts.startedAtMs, namespace, saved)
    // Returns the reread entity together with the Int that updateRun returns.
    Pair(saved, runDao.updateRun(saved.localId, namespace))
}
