/*
 * Opens the watch app if the ring session is disconnected, then after 1.2 seconds refreshes the AI
 * hint.
 */
package app.workout

import app.jaldaren.session.JaldaRenManager
import com.example.relay_apk.run.RunRecordingService
import kotlinx.coroutines.delay

internal class DeviceCheckCoroutine(
    private val service: RunRecordingService,
    private val callback: JaldaRenManager
) {
    suspend operator fun invoke() {
        // A thrown error is discarded, so the delay and hint update still run.
        runCatching {
            if (!service.getRingSession().isConnected()) {
                callback.openWatchApp()
            }
        }
        delay(1200L)
        RunRecordingService.updateAiHint(service)
    }
}
