/*
 * Builds the run list for a device and hands it to the listener. For a user-key account it appends
 * that account's runs after the device runs.
 */
package com.example.relay_apk.ui

import android.content.Context
import app.achievements.AppSupport
import com.example.relay_apk.db.AppDatabase

internal suspend fun MergeRunsCoroutine(
    context: Context,
    accountId: String,
    deviceId: String?,
    callback: ItemsListener,
) {
    val runs = try {
        val dao = AppDatabase.getDatabase(context).getRunDao()
        val local = dao.getDeviceRuns(accountId, deviceId)
        // Accounts that are not user keys get the device runs only.
        if (!AppSupport.isUserKey(accountId)) local
        else {
            // Account runs are appended once each, skipping local ids already present
            val seenIds = local.mapTo(HashSet()) { it.localId }
            local.plus(dao.getAccountRuns(accountId).filter { run -> seenIds.add(run.localId) })
        }
    } catch (e: Exception) { emptyList() }
    callback.onItemsLoaded(runs)
}
