/*
 * Before confirming that a workout has started, checks that the signed-in account still matches
 * the run's account. On a mismatch it ends the workout. Otherwise it claims the pending start
 * under the service lock and broadcasts the start result outside the lock.
 */
package app.workout

import app.achievements.AppSupport
import app.session.SessionManager
import com.example.relay_apk.run.RunRecordingService

class RunAccountCheckCoroutine(
    private val service: RunRecordingService,
    private val account: String,
    private val generation: Long
) {
    fun run() {
        val instance = RunRecordingService.instance
        val currentAccount = AppSupport.currentUserKey(SessionManager(service))
        if (currentAccount != account) {
            service.finishWorkout("账号已变化，运动未确认开始")
            return
        }
        // Testing and setting startPending in one locked step means a second caller finds
        // startPending true, gets null and sends no broadcast.
        val result = synchronized(service) {
            if (!service.startPending && service.active && service.hasPermission && generation > 0L &&
                !service.autoPaused2 && (service.activityType != "outdoor" || service.recordingActive) &&
                service.boundDeviceId == account && account == service.runId) {
                service.startPending = true
                Pair(service.currentActivityId, service.boundDeviceId)
            } else {
                null
            }
        }
        if (result != null) {
            // The broadcast runs outside the synchronized block, so the service lock is not held
            // while it sends.
            RunRecordingService.broadcastStartResult(service, result.first as String, result.second as String, true, null, true, 8)
        }
    }
}
