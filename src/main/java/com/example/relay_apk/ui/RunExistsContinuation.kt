/*
 * Reports whether a run exists in the database and in the file store through
 * callback.postResult(dbFound, fileFound). Any id outside the guest or local scope gets (null,
 * false) at once, with no lookup.
 */
package com.example.relay_apk.ui

import android.content.Context
import app.achievements.AppSupport
import app.ui4.RunSaveCallback
import app.workout.RunStateStore
import com.example.relay_apk.db.AppDatabase

internal suspend fun runExistsContinuation(
    runId: String,
    callback: RunSaveCallback,
    context: Context,
): Unit {

    // 中文：只对本地/游客作用域进行查询。
    // English: Only the local or guest scope is looked up.
    if (!AppSupport.isGuestOrLocalUser(runId)) {
        callback.postResult(null, false)
        return
    }
    val dbFound =
        try {
            AppDatabase.getInstance(context).runDao().countRuns(runId)
        } catch (e: Exception) {
            // A database failure yields null, which the callback can tell apart from a count of 0.
            null
        }
    val fileFound =
        try {
            RunStateStore.loadRun(context, runId) != null
        } catch (e: Exception) {
            // A failure while reading the file store counts as found, so an unreadable file is
            // treated as an existing run.
            true
        }
    callback.postResult(dbFound, fileFound)
}
