package app.workout

import com.example.relay_apk.run.RunRecordingService
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Feeds the service's heart rate monitor once a second while its run goes on. [aborted] counts
 * the seconds that had no fresh reading.
 */
class HeartRateLoop(private val service: RunRecordingService, private val aborted: Ref.IntRef) {
    suspend fun run() {
        while (service.runState == "running" || service.runState == "paused") {
            val now = System.currentTimeMillis()
            val hr = service.heartRateAt(now)
            if (hr == null) {
                aborted.element++
            } else if (service.runState == "running") {
                service.hrMonitor.record(hr, now)
            }
            delay(1000)
        }
    }
}
