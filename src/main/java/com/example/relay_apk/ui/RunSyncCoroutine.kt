/*
 * Loads one run record for a device as a suspending function object, checks it and returns it
 * paired with its details. The record must exist, pass validation and, when a positive server id
 * is given, carry that id; each failure ends in an exception.
 */
package com.example.relay_apk.ui

import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import java.io.IOException

internal class RunSyncCoroutine(
    private val database: AppDatabase,
    private val runId: Long,
    private val deviceId: String,
    private val syncer: RunRequest,
    private val serverId: Long,
) : suspend () -> Pair<RunEntity, Any?> {

    override suspend fun invoke(): Pair<RunEntity, Any?> {
        val dao = database.getRunDao()
        // A missing record throws IOException.
        val entity = dao.findRun(runId, deviceId) ?: throw IOException("运动记录已删除")
        RunRequest.validateRun(entity)
        // A positive server id must match the cloud id stored on the local record.
        if (serverId > 0L && entity.serverId != serverId) {
            throw IOException("本机与云端记录不匹配")
        }
        // Details are loaded with a second DAO call using the same run and device keys.
        val invoked = database.getRunDao().loadRunDetails(runId, deviceId)
        return Pair(entity, invoked)
    }
}
