/*
 * Follows one pairing attempt identified by device id and token. handleEvent ignores non-matching
 * or inactive events, then checks the 30 s deadline. Type 11 arms it and returns WAIT, 12 clears
 * an armed one and returns RECONNECT, and 10 fails with pairing_cancelled. Failing deactivates the
 * attempt, so later events are ignored.
 */
package app.ble

class PairingStateMachine {
    val timeoutMs: Long = 30_000L
    var active = false
    var token = -1L
    var targetId: String? = null
    var waiting = false
    var deadlineMs: Long? = null
    var bondRequested = false

    fun begin(type: Int, attemptToken: Long, timestamp: Long, deviceId: String): Decision {
        require(timestamp >= 0L)
        // Switching device clears all state first.
        if (targetId != deviceId) setTarget(deviceId)
        token = attemptToken
        active = true
        deadlineMs = null
        // For example, type 11 at timestamp 1000 sets the deadline to 31000 and returns WAIT with
        // 30000 ms remaining.
        return if (type == 11) armDeadline(timestamp) else Decision(DecisionAction.CONTINUE)
    }

    fun setTarget(deviceId: String) {
        require(deviceId.isBlank().not())
        reset()
        targetId = deviceId
        waiting = false
    }

    fun reset() {
        active = false
        token = -1L
        targetId = null
        deadlineMs = null
        bondRequested = false
    }

    fun handleEvent(type: Int, attemptToken: Long, timestamp: Long, deviceId: String): Decision {
        // Checked before the timeout, so stale events never fail the current attempt.
        if (!matches(attemptToken, deviceId)) return Decision(DecisionAction.IGNORE)
        checkTimeout(timestamp)?.let { return it }
        return when (type) {
            11 -> armDeadline(timestamp)
            12 -> {
                if (!hasDeadline()) return Decision(DecisionAction.CONTINUE)
                deadlineMs = null
                Decision(DecisionAction.RECONNECT)
            }
            10 -> if (hasDeadline()) fail("pairing_cancelled") else Decision(DecisionAction.CONTINUE)
            else -> Decision(DecisionAction.IGNORE)
        }
    }

    fun checkTimeout(timestamp: Long): Decision? {
        val deadline = deadlineMs
        // A timestamp equal to the deadline already counts as expired.
        return if (deadline != null && timestamp >= deadline) fail("pairing_timeout") else null
    }

    fun fail(reason: String): Decision {
        active = false
        deadlineMs = null
        return Decision(DecisionAction.FAIL, reason)
    }

    fun matches(attemptToken: Long, deviceId: String): Boolean =
        active && targetId == deviceId && token == attemptToken

    fun hasDeadline(): Boolean = active && deadlineMs != null

    fun armDeadline(timestamp: Long): Decision {
        require(timestamp >= 0L)
        // An existing deadline is kept: armed at 1000 it stays 31000, so a repeat at 21000 reports
        // 10000 ms.
        val deadline = deadlineMs ?: (timestamp + timeoutMs).also { deadlineMs = it }
        return Decision(DecisionAction.WAIT, remainingMs = maxOf(0L, deadline - timestamp))
    }
}
