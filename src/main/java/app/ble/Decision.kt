/*
 * Result of a PairingStateMachine step: an action, an optional reason, and remaining milliseconds
 * defaulting to 0.
 */
package app.ble

data class Decision(
    val action: DecisionAction,
    val reason: String? = null,
    val remainingMs: Long = 0L,
)
