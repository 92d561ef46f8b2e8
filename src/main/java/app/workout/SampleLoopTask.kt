/*
 * Once per second until the recording state is "stopped", records trusted heart rate and publishes
 * and broadcasts stats. Every fifth tick it refreshes recording state, using the shared counter.
 */
package app.workout

import com.example.relay_apk.run.RunRecordingService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class SampleLoopTask(
    private val service: RunRecordingService,
    private val counter: Ref.IntRef,
) {
    suspend fun run() {
        while (service.getRecordingState() != "stopped") {
            // An exception in one tick is dropped so the loop continues, and the delay sits
            // outside the try so the one-second pace holds.
            try {
                val hr = service.heartRateAt(System.currentTimeMillis())
                if (service.getRecordingState() == "running" && HeartRatePolicy.isTrustedSource(service.getAccuracyConfig().getSource()) && hr != null) {
                    service.getHrMonitor().record(hr, System.currentTimeMillis())
                }
                service.publishSample(5)
                service.broadcastStats()
                counter.element++
                if (counter.element >= 5) {
                    RunRecordingService.refreshRecordingState(service, false, 3)
                    counter.element = 0
                }
            } catch (error: Exception) {}
            delay(1000)
        }
    }
}
