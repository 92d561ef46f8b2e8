/*
 * Finds a local run by trying three keys in turn: a positive runId, then localId, then the trimmed
 * client_run_id from the JSON root.
 */
package app.video

import com.example.relay_apk.db.RunDao
import com.example.relay_apk.db.RunEntity
import java.io.IOException
import org.json.JSONObject
import app.video.RunShareExporter.optTrimmedString

private suspend fun runLookupById(
    runId: Long, runDao: RunDao, namespace: String, localId: Long, root: JSONObject,
): RunEntity? {
    val id = localId
    // A positive runId is final: a miss throws IOException and localId is not tried.
    if (runId > 0L) return runDao.findRunById(runId, namespace)
        ?: throw IOException("本机运动记录已删除或归属不符")
    runDao.findRunById(id, namespace)?.let { return it }
    // If the JSON has no client_run_id, the lookup ends with null.
    val clientRunId = optTrimmedString("client_run_id", root) ?: return null
    return runDao.findRunByClientRunId(namespace, clientRunId)
}
