/*
 * Loads a completed run and its points inside one Room transaction. It then posts either an error
 * ScreenTask or a TaskRunnable carrying the points to the UI thread, depending on isRunValidFor.
 * Cancellation is rethrown so the coroutine still stops, while any other exception becomes a null
 * result.
 */
package com.example.relay_apk.ui

import androidx.room.withTransaction
import app.ui.ScreenTask
import com.example.relay_apk.db.AppDatabase
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun saveRunContinuation(
    activity: SaveRunActivity,
    args: SaveRunArgs,
    runId: Long,
    accountId: String,
    startedAfterMs: Long,
): Unit {
    // 中文：在 Room 事务中读取保存结果；任何异常都视为没有结果。
    // English: Read the saved run inside a Room transaction; any failure counts as no result.
    val database = AppDatabase.getInstance(activity)
    val guarded =
        try {
            database.withTransaction { database.runDao().findCompletedRun(runId, accountId, startedAfterMs) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    // findCompletedRun returns a pair, with the run first and its points second.
    val run = guarded?.first
    // With no result, the points default to an empty list, so TaskRunnable never receives null.
    val points = guarded?.second ?: emptyList()
    val saveActivity = args.activity
    // isRunValidFor is also asked about a null run, and any run that fails it leads to the error
    // ScreenTask.
    if (!saveActivity.isRunValidFor(run, args.runId)) {
        saveActivity.runOnUiThread(ScreenTask(saveActivity, saveActivity.getString(2131824282), 19))
    } else {
        val onSaved = args.callback
        val host = onSaved.activity
        host.runOnUiThread(TaskRunnable(host, onSaved.runId, points, 7))
    }
}
