package app.workout

import com.example.relay_apk.run.RunRecordingService

/**
 * Runs on the main thread once SaveRunTask inserted the run row and wrote its early fixes: the GPS
 * record and the run start as in the plain start, and the run's first numbers go out.
 */
class AfterRunInsertTask(private val service: RunRecordingService) {
    suspend fun run() {
        // Until the GPS record starts, fixCount counts only the early fixes, which are all written now.
        service.startGpsRecord(service.getLocalRunId(), service.fixCount)
        service.broadcastStats()
    }
}
