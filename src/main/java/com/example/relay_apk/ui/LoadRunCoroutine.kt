/*
 * Finds the owner's stored run in up to three lookups: by a positive local id, otherwise by start
 * time, otherwise by the payload's client_run_id. It returns null when none of these applies or
 * matches.
 */
package com.example.relay_apk.ui

import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import java.io.IOException
import org.json.JSONObject

internal class LoadRunCoroutine(
    private val localId: Long,
    private val database: AppDatabase,
    private val ownerId: String,
    private val startedAtEpochMs: Long,
    private val payload: JSONObject
) {
    suspend fun load(): RunEntity? {
        // A positive local id is decisive: if that row is missing, the method throws IOException
        // and tries neither of the other lookups.
        if (localId > 0L) {
            return database.getRunDao().findByLocalId(localId, ownerId)
                ?: throw IOException("本机运动记录已删除")
        }
        database.getRunDao().findRunByStartedAt(startedAtEpochMs, ownerId)?.let { return it }
        // Without a local match by start time, fall back to the client run id from the payload.
        val clientRunId = payload.optString("client_run_id", "")
        if (clientRunId.isEmpty()) {
            return null
        }
        return database.getRunDao().findByClientRunId(ownerId, clientRunId)
    }
}
