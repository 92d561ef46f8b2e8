package service

import com.example.relay_apk.run.RunRecordingService

/**
 * A follow-up of a finished recording task, run on the main thread: 4 after a failed write journals
 * the progress, 5 pauses a run that lost its location permission, 6 refreshes the live stats.
 */
class ServiceRunnable(private val service: RunRecordingService, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            4 -> service.refreshRecordingState(true, 4)
            5 -> service.pauseRun("permission")
            else -> service.stateStore.refresh()
        }
    }
}
