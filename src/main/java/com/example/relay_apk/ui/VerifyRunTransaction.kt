/*
 * Rechecks a locally stored run against a snapshot and the server record before it reconciles the
 * location points with the server samples.
 */
package com.example.relay_apk.ui

import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import app.map.RecordSupport
import org.json.JSONArray
import java.io.IOException

internal suspend fun VerifyRunTransaction(
    database: AppDatabase,
    snapshot: RunEntity,
    userKey: String,
    syncUtils: RunRequest,
    serverStartedAt: Long,
    serverSamples: JSONArray,
) = database.getRunDao().run {
    // A deleted run throws IOException, which aborts the enclosing transaction.
    val current = findRun(snapshot.localId, userKey) ?: throw IOException("本机运动记录已删除")
    RunRequest.validateRun(current)
    // The start time must match the server's, and the server id must be unchanged since the
    // snapshot.
    if (current.startedAtEpochMs != serverStartedAt || current.serverId != snapshot.serverId) throw IOException("本机与云端运动不匹配")
    // Null means the row changed after the snapshot was taken, so no reconciliation is done.
    if (current != snapshot) null
    else RecordSupport.reconcileLocationPoints(current, database.getRunDao().getLocationPoints(current.localId, userKey), serverSamples)
}
