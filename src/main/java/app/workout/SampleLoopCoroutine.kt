/*
 * Runs a loop about once per second until the service's run state becomes stopped. Each tick reads
 * the current heart rate and records it when the run is running and the source is trusted. For
 * stationary runs it also feeds heart-rate samples and then either a cadence sample or a treadmill
 * distance update. It then publishes and broadcasts stats, and every fifth tick refreshes the
 * recording state using the counter passed in by the caller.
 */
package app.workout

import com.example.relay_apk.run.RunRecordingService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal class SampleLoopCoroutine(
    private val service: RunRecordingService,
    private val counter: Ref.IntRef
) {
    suspend operator fun invoke() {
        while (service.runState != "stopped") {
            try {
                val integer = service.heartRateAt(System.currentTimeMillis())
                if (service.runState == "running" &&
                    HeartRatePolicy.isTrustedSource(service.accuracyConfig.source) &&
                    integer != null
                ) {
                    val currentTimeMillis = System.currentTimeMillis()
                    service.hrMonitor.recordHeartRate(integer, currentTimeMillis)
                }
                if (service.runState == "running" && service.activityType == "stationary") {
                    if (integer != null) {
                        RunRecordingService.onHeartRateSample(service, integer)
                    } else {
                        service.sampleCount3 = 0
                    }
                    if (!service.indoor) {
                        val currentTimeMillis = System.currentTimeMillis()
                        val e = service.getSpeedReading().value as Int?
                        service.cadenceMonitor.addSample(e ?: 0, currentTimeMillis)
                    } else if (!service.isWearableMode() && !service.throttle.isPaused()) {
                        // Adds the distance covered in one second at treadmill speed: 10 km/h
                        // gives 10*1000/3600 ≈ 2.78 m.
                        service.distanceMeters = service.treadmillSpeedKmh * 1000.0 / 3600.0 + service.distanceMeters
                    }
                }
                service.publishSample(5)
                service.broadcastStats()
                // Every fifth tick refreshes the recording state
                if (++counter.element >= 5) {
                    RunRecordingService.refreshRecordingState(service, false, 3)
                    counter.element = 0
                }
            } catch (e: Exception) {
            }
            // The delay sits outside the try, so even a failing tick waits a second before the
            // next one.
            delay(1000L)
        }
    }
}
