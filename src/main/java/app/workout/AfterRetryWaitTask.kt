package app.workout

import com.example.relay_apk.run.RunRecordingService

/** Runs on the main thread after the pending writes were retried: the journal takes the new state. */
class AfterRetryWaitTask(private val service: RunRecordingService) {
    fun run() {
        service.refreshRecordingState(true, 2)
    }
}
