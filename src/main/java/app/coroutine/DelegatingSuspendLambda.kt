/*
 * Wraps a receiver-style suspend function as a lambda that takes a coroutine scope, ignores it,
 * and runs the function on the value in data.
 */
package app.coroutine

/**
 * Applies [receiverFunction] to the value held by [data].
 */
class DelegatingSuspendLambda(
  receiverFunction: suspend Any?.() -> Any?,
  data: BluetoothAction
) : suspend (kotlinx.coroutines.CoroutineScope) -> Any? {
  private val receiverFunction: suspend Any?.() -> Any? = receiverFunction
  private val data: BluetoothAction = data
  override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): Any? {
    return receiverFunction(data.value)
  }
}
