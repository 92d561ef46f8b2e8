package app.coroutine

import app.pairs.AttributePair

/**
 * Reads the state; on failure the version is [fallbackValue] unless the lock was requested.
 */
class BooleanRetrySuspendLambda(
  contract: CallRegistry,
  fallbackValue: Int
) : suspend (Boolean) -> AttributePair<RemoteCall, Boolean> {
  private val registry: CallRegistry = contract
  private val fallbackValue: Int = fallbackValue
  var caught: Throwable? = null
  override suspend fun invoke(retry: Boolean): AttributePair<RemoteCall, Boolean> {
      val result = try {
    registry.readState(retry)
  } catch (e: Throwable) {
    caught = e
    // Without retry the version is fallbackValue, so the coordinator is consulted only when retry
    // is set.
    Appointment(e, if (!retry) fallbackValue else registry.coordinator().version())
  }
    return AttributePair(result, retry)
}
}
