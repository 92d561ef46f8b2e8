package app.coroutine

/**
 * Returns the final state if reached; otherwise initializes and reloads the state.
 */
class StatusSuspendLambda(
  contract: CallRegistry,
) : suspend (kotlinx.coroutines.CoroutineScope) -> RemoteCall {
  private val registry: CallRegistry = contract
  override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): RemoteCall {
    val processStatus = registry.cache.currentState()
    // A PlanManager state is returned as is, without initializing.
    if (processStatus is PlanManager) return registry.cache.currentState();
    try {
      registry.initialize()
    } catch (e: Throwable) {
      // An initialization failure returns an Appointment with version -1 instead of throwing.
      return Appointment(e, -1)
    }
    return registry.refreshState(false)
  }
}
