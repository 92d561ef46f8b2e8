package com.example.relay_apk.ui

/**
 * Told how discarding a recovered run ended: the local run id (0 when none), the failure reason
 * (null on success) and whether it succeeded.
 */
interface RecordingStopCallback {
    fun onRunUpdate(runId: Long, reason: String?, success: Boolean)
}
