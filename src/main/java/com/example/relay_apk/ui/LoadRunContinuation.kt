/*
 * Looks up one run off the UI thread, treating any database failure as a missing run. It then
 * hands the result and the holder's payload to an ActionRunnable on the holder's activity.
 */
package com.example.relay_apk.ui

import app.dispatch.ActionDispatcher
import app.task.ActionRunnable
import com.example.relay_apk.db.AppDatabase

internal suspend fun loadRunContinuation(
    activity: RunActivity,
    runId: String,
    holder: ActionDispatcher,
): Unit {
    val runEntity =
        runCatching {
            AppDatabase.getInstance(activity).runDao().findRun(runId)
        }.getOrDefault(null)
    val runActivity = holder.target as RunActivity
    runActivity.runOnUiThread(ActionRunnable(runActivity, holder.payload as String, runEntity, 16))
}
