/*
 * If the ring session is not active, asks JaldaRenManager to open the watch app and ignores any
 * failure, then waits 1.2 seconds and refreshes the service's AI hint.
 */
package app.workout

import app.jaldaren.session.JaldaRenManager
import com.example.relay_apk.run.RunRecordingService
import kotlinx.coroutines.delay

class DeferredShutdownTask(
    private val service: RunRecordingService,
) {
    suspend fun run() {
        try { if (!service.getRingSession().isActive()) JaldaRenManager.getInstance(service).openWatchApp() } catch (error: Exception) {}
        delay(1200L)
        RunRecordingService.updateAiHint(service)
    }
}
