/*
 * Reads the recent runs and the total run count from the database and takes one row from the list
 * through D3.l_2.d0. It then posts that row and the count together to the callback activity's UI
 * thread in a DeferredUiTask2.
 */
package com.example.relay_apk.ui

import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity

internal suspend fun loadRunListContinuation(
    activity: RunActivity,
    callbackHolder: RunActivityCallback,
): Unit {
    val rows = AppDatabase.getInstance(activity).runDao().recentRuns()
    val count = AppDatabase.getInstance(activity).runDao().countAllRuns()
    val latest = D3.l_2.d0(rows) as RunEntity?
    val target = callbackHolder.activity
    target.runOnUiThread(DeferredUiTask2(target, latest, count, 3))
}
