/*
 * Asks the recording service's record store to flush its pending action on each call.
 */
package app.workout

import com.example.relay_apk.run.RunRecordingService

class RunPollCoroutine(
    private val service: RunRecordingService
) {
    suspend fun run() {
        RunRecordingService.instance
        val store = service.getRecordStore()
        store.flushPendingAction()
    }
}
