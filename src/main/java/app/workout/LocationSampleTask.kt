/*
 * Runs a once-per-second sampling loop until the recording state becomes "stopped". On each tick
 * it reads heart rate and feeds it to the monitor and service. It feeds speed to the cadence
 * monitor while outdoors and stationary. It adds treadmill distance indoors. It then publishes and
 * broadcasts stats. Every fifth tick it refreshes recording state and may store a heart-rate-only
 * point.
 */
package app.workout

import app.achievements.AppSupport
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.run.RunRecordingService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class LocationSampleTask(
    private val service: RunRecordingService,
    private val counter: Ref.IntRef,
) {
    suspend fun run() {
        while (true) {
            if (service.getRecordingState() == "stopped") break
            val hr = service.heartRateAt(System.currentTimeMillis())
            if (service.getRecordingState() == "running" && HeartRatePolicy.isTrustedSource(service.getAccuracyConfig().getSource()) && hr != null) {
                service.getHrMonitor().record(hr, System.currentTimeMillis())
            }
            if (service.getRecordingState() == "running" && hr != null) {
                RunRecordingService.onHeartRateSample(service, hr)
            } else if (hr == null) { service.setSampleCount3(0) }
            if (service.getRecordingState() == "running" && service.getActivityType() == "stationary" && !service.getIndoor()) {
                service.getCadenceMonitor().addSample(service.getSpeedReading().value ?: 0, System.currentTimeMillis())
            }
            if (service.getIndoor() && !service.isWearableMode() && service.getRecordingState() == "running" &&
                !service.getThrottle().isThrottled()
            ) {
                // Each one-second tick adds speed in m/s. For example, 10 km/h adds 10 × 1000 /
                // 3600 ≈ 2.78 m.
                service.setDistanceMeters(service.getDistanceMeters() + service.getTreadmillSpeedKmh() * 1000.0 / 3600.0)
            }
            service.publishSample(5)
            service.broadcastStats()
            // The counter is a shared reference, so a count left by the caller carries on here.
            // Reaching 5 triggers the refresh and then resets it to 0.
            counter.element++
            if (counter.element >= 5) {
                RunRecordingService.refreshRecordingState(service, false, 3)
                if (service.getRecordingState() == "running" && hr != null && hr > 0 && service.getLocalRunId() > 0) {
                    val cid = service.getLocalRunId()
                    val uid = service.getRunId()
                    try {
                        if (AppSupport.isGuestOrLocalUser(uid)) {
                            // The stored point has zero coordinates and carries only the heart
                            // rate, and it is written only for guest or local users with a
                            // positive local run id.
                            AppDatabase.getInstance(service).getRunDao().insertLocationPoint(
                                LocationPointEntity(0L, uid!!, cid, System.currentTimeMillis(),
                                    0.0, 0.0, null, null, null, hr)
                            )
                        }
                    } catch (error: Exception) {}
                }
                counter.element = 0
            }
            delay(1000)
        }
    }
}
