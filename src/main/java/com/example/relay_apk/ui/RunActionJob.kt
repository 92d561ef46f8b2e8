package com.example.relay_apk.ui

import app.workout.RunStateStore
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * "Continue" on the run screen's "still recording" dialog: the unfinished run [localId] of
 * [ownerNamespace] is taken back from its journal, when the journal still describes that run and
 * it was not finished or discarded meanwhile. The answer goes to [callback].
 */
class RunActionJob(
    private val activity: RunActivity,
    private val ownerNamespace: String,
    private val callback: RunCallback,
    private val localId: Long,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val entry = try {
            RunStateStore.loadRun(activity, ownerNamespace)
        } catch (e: RuntimeException) {
            null
        }
        callback.onResult(entry?.takeIf { it.runId == localId && it.completionEndedAtMs == 0L })
    }
}
