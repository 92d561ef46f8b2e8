package app.coroutine

import app.pairs.AttributePair

/**
 * Reads the state with the lock held; a failure becomes an [Appointment] carrying the current version.
 */
class CatchingSuspendLambda(
  contract: CallRegistry,
) : suspend () -> AttributePair<RemoteCall, Boolean> {
  private val registry: CallRegistry = contract
  var caught: Throwable? = null
  override suspend fun invoke(): AttributePair<RemoteCall, Boolean> {
    val result = try {
      registry.readState(true)
    } catch (e: Throwable) {
      caught = e
      // The failure is kept in caught and returned as an Appointment; the flag is always true.
      Appointment(e, registry.coordinator().version())
    }
    return AttributePair(result, true)
  }
}
