/*
 * Checks every 30 seconds, first 30 seconds after start, and fires IDLE once nothing has been
 * heard for five minutes. It stops as soon as active turns false.
 */
package app.workout

import kotlinx.coroutines.delay

class IdleCheckTask(
    private val tracker: VoiceCoach,
) {
    suspend fun run() {
        if (!tracker.active) return
        delay(30_000)
        while (true) {
            if (!tracker.active) break
            // Idle time runs from the later of the two clocks. For example, event at 1,000,000 and
            // coach at 1,200,000 with now 1,500,000 gives 300,000 ms, so IDLE fires.
            val lastSpoke = maxOf(tracker.lastEventMillis, tracker.lastCoachMillis)
            val idleTime = System.currentTimeMillis() - lastSpoke
            val state = tracker.stateProvider?.invoke() as RunMetrics?
            // Indoor cycling and rowing are never reported as idle
            val indoorIdleMaybe = state != null && state.service.indoor &&
                setOf("cycling", "rowing").contains(state.getRunName())
            if (!indoorIdleMaybe && idleTime >= 5 * 60 * 1000L) {
                tracker.onWorkoutEvent(FilterClickListener.IDLE, emptyMap())
            }
            if (!tracker.active) break
            delay(30_000)
        }
    }
}
