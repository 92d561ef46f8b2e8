package app.workout

import com.example.relay_apk.run.RunRecordingService

/** Runs on the main thread once the run row exists: the run starts and its first numbers go out. */
class AfterRunInsertTask(private val service: RunRecordingService) {
    fun run() {
        service.startWorkoutIfReady()
        service.broadcastStats()
    }
}
