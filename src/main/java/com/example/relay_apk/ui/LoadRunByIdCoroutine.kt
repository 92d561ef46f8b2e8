/*
 * Looks up a run by local id through the application database, passing an empty key when userKey
 * is null.
 */
package com.example.relay_apk.ui

import com.example.relay_apk.db.AppDatabase

internal suspend fun LoadRunByIdCoroutine(
    syncUtils: RunRequest,
    runId: Long,
    userKey: String?,
) = AppDatabase.getDatabase(syncUtils.getApplication()).getRunDao().findRun(runId, userKey ?: "")
