/*
 * Passes each location point to the service's companionWebSocketClient handler and holds no state
 * of its own.
 */
package app.workout

import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.run.RunRecordingService

internal class SaveLocationCoroutine(
    private val service: RunRecordingService
) {
    suspend operator fun invoke(point: LocationPointEntity) {
        RunRecordingService.companionWebSocketClient(service, point)
    }
}
