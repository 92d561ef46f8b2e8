package app.workout

import app.jaldaren.session.JaldaRenManager
import com.example.relay_apk.run.RunRecordingService
import kotlinx.coroutines.delay

class StopRunAfterFlush(
    private val service: RunRecordingService,
    private val journal: JaldaRenManager,
) {
    suspend fun run() {
        // The deadline is measured on the wall clock, so a clock change can shorten or stretch the
        // wait.
        val deadline = System.currentTimeMillis() + 12000
        // For up to 12s while running, wait for a connected device; once connected,
        // open the app if the ring session is inactive, then notify the service.
        while (System.currentTimeMillis() < deadline &&
            service.runState == "running"
        ) {
            // Refresh errors are swallowed so polling keeps going.
            try { journal.refreshDevices() } catch (oops: Exception) { oops.message }
            if (journal.hasConnectedDevice()) {
                try {
                    if (!service.ringSession.isActive()) {
                        journal.openWatchApp()
                    }
                } catch (oops: Exception) { oops.message }
                // The method returns after the first connected check, so the hint is updated at
                // most once.
                delay(1200L)
                RunRecordingService.updateAiHint(service)
                return
            }
            // Polling once a second gives about 12 checks before giving up silently.
            delay(1000)
        }
    }
}
