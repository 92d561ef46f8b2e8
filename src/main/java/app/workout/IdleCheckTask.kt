package app.workout

import kotlinx.coroutines.delay

class IdleCheckTask(
    private val tracker: VoiceCoach,
) {
    suspend fun run() {
        if (!tracker.getActive()) return
        // Idle is checked every 30 s, with the first check 30 s after start.
        delay(30_000)
        while (true) {
            if (!tracker.getActive()) break
            val lastSpoke = maxOf(tracker.getLastEventMillis(), tracker.getLastCoachMillis())
            val idleTime = System.currentTimeMillis() - lastSpoke
            val state = tracker.getStateProvider()?.invoke()
            // Indoor cycling and rowing are never reported as idle
            val indoorIdleMaybe = state != null && state.getService().getIndoor() &&
                setOf("cycling", "rowing").contains(state.getRunName())
            // The threshold is 5 × 60 × 1000 = 300 000 ms, counted from the later of the last
            // event and the last coach message.
            if (!indoorIdleMaybe && idleTime >= 5 * 60 * 1000L) {
                tracker.onWorkoutEvent(FilterClickListener.IDLE, emptyMap())
            }
            if (!tracker.getActive()) break
            delay(30_000)
        }
    }
}
