/*
 * Outcome of a start request: owner, acceptance, session and run ids, reason, terminal flag.
 */
package app.workout

data class StartResult(
    val requestId: String,
    val owner: String,
    val accepted: Boolean,
    val sessionId: String?,
    val localRunId: Long,
    val reason: String?,
    val terminal: Boolean
)
