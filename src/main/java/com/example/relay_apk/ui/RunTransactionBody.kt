package com.example.relay_apk.ui

import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunEntity
import java.io.IOException

/**
 * The body RunTransactionJob runs in one transaction: the finished run of this owner with its
 * points, as long as it still starts at the given time.
 */
internal class RunTransactionBody(
    private val database: AppDatabase,
    private val runId: Long,
    private val ownerId: String,
    private val request: RunRequest,
    private val timestamp: Long,
) {
    suspend fun run(): Pair<RunEntity, List<LocationPointEntity>> {
        val dao = database.getRunDao()
        val run = dao.findRun(runId, ownerId) ?: throw IOException("本机运动记录已删除")
        RunRequest.validateRun(run)
        // A changed start time means the row was replaced after the request was made.
        if (timestamp > 0L && run.startedAtEpochMs != timestamp) throw IOException("运动记录已变化，请重新打开")
        if (!request.isSessionValid()) throw IOException("账号已变化")
        return Pair(run, dao.getPointsForRun(runId, ownerId))
    }
}
