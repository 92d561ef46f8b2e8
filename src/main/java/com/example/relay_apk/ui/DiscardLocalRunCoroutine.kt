package com.example.relay_apk.ui

import android.content.Context
import com.example.relay_apk.db.AppDatabase
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the coroutine block that discards a locally stored run of [ownerNamespace]
 * and reports the outcome for [localRunId] to [callback].
 */
internal fun discardLocalRun(
    context: Context,
    ownerNamespace: String,
    callback: RunActivityCallback,
    localRunId: Long
): suspend CoroutineScope.() -> Unit = {
    try {
        // Ownership is checked again before deleting. If it changed, nothing is deleted and
        // "owner_changed" is reported.
        if (!RunSyncDispatcher.isClaimableBy(context, ownerNamespace)) {
            callback.onRecordingChanged(localRunId, "owner_changed", false)
        } else {
            // The delete matches both id and namespace. Success reports a null error.
            val success = AppDatabase.getInstance(context).getRunDao().deleteRun(localRunId, ownerNamespace)
            callback.onRecordingChanged(
                localRunId,
                if (success) null else "room_discard_failed",
                success
            )
        }
    } catch (err: Throwable) {
        // Any failure reports success false. A missing message becomes "discard_failed".
        callback.onRecordingChanged(localRunId, err.message ?: "discard_failed", false)
    }
}
