/*
 * Fetches every run row for the run id and sport, then posts them to the UI thread as a kind-7
 * TaskRunnable.
 */
package com.example.relay_apk.ui

import com.example.relay_apk.db.AppDatabase

suspend fun loadRunListCoroutine(
    activity: SaveRunActivity,
    runId: Long,
    sport: String,
    holder: ReviewResultHandler,
) {
    val dao = AppDatabase.getInstance(activity).getRunDao()
    val list = dao.findAllForRun(runId, sport)
    // The runnable is built from holder.activity and holder.runId; the activity parameter only
    // opens the database.
    holder.activity.runOnUiThread(
        TaskRunnable(
            holder.activity,
            holder.runId,
            list,
            // task kind
            7,
        ),
    )
}
