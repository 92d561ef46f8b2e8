package com.example.relay_apk.ui

import com.example.relay_apk.db.AppDatabase

/**
 * Null when startedAt is not positive, differs from the stored start, the end is missing or
 * earlier than the start, or the run is delete_pending.
 */
internal suspend fun FindCompletedRunCoroutine(database: AppDatabase, localId: Long, userKey: String, startedAt: Long) = database.getRunDao().findRun(localId, userKey)?.takeIf { it.startedAtEpochMs == startedAt && startedAt > 0 && it.endedAtEpochMs != null && it.endedAtEpochMs >= startedAt && it.syncState != "delete_pending" }?.let { Pair(it, database.getRunDao().getLocationPoints(localId, userKey)) }
