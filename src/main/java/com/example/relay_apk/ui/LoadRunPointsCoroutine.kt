package com.example.relay_apk.ui

import com.example.relay_apk.db.AppDatabase
import kotlinx.coroutines.CancellationException

/** Reads a finished run with its points for SaveRunActivity and hands both to [callback]. */
internal suspend fun loadRunPointsCoroutine(
    callback: RunPointsCallback,
    activity: SaveRunActivity,
    ownerNamespace: String,
    localId: Long,
    startedAt: Long,
) {
    val found = runCatching {
        FindCompletedRunCoroutine(AppDatabase.getInstance(activity), localId, ownerNamespace, startedAt)
    }.getOrElse { if (it is CancellationException) throw it else return }
    callback.onLoaded(found?.first, found?.second)
}
