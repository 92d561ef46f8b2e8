package app.coroutine

/**
 * Reads the stored data and pairs it with its hash and a version.
 */
class BooleanResultSuspendLambda(
  contract: CallRegistry,
  fallbackValue: Int
) : suspend (Boolean) -> BluetoothAction {
  private val registry: CallRegistry = contract
  private val fallbackValue: Int = fallbackValue
  override suspend fun invoke(flag: Boolean): BluetoothAction {
    val data = registry.readData()
    val reason = if (!flag) fallbackValue else registry.coordinator().version()
    // Null data gives hash 0; the version comes from the coordinator only when flag is set.
    return BluetoothAction(
      data,
      data?.hashCode() ?: 0,
      reason
    )
  }
}
