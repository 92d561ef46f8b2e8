package app.coroutine

/**
 * Resumes [CallRegistry.readState] without the lock, keeping the last result it was resumed with.
 */
class MaskedContinuation(
  contract: CallRegistry,
) {
  private val registry: CallRegistry = contract
  var result: Any? = null
    suspend operator fun invoke(result: Any?): Any? {
        // The result is stored first; readState is always called with false.
        this.result = result
  return registry.readState(false)
}
}
