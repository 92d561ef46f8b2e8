package app.coroutine

import kotlin.jvm.internal.Ref

/**
 * Reads data and version into the given refs; on corrupted data the version comes from rewriting it.
 */
class IntAssignSuspendLambda(
  dataRef: Ref.ObjectRef<Any?>,
  contract: CallRegistry,
  versionRef: Ref.IntRef
) : suspend () -> Unit {
  private val dataRef: Ref.ObjectRef<Any?> = dataRef
  private val registry: CallRegistry = contract
  private val versionRef: Ref.IntRef = versionRef
  override suspend fun invoke() {
    try {
      dataRef.element = registry.readData()
      versionRef.element = registry.coordinator().version()
    } catch (e: CorruptedDataException) {
      // On corruption dataRef keeps its earlier value, which is written back; the write's result
      // becomes the version.
      versionRef.element = registry.writeData(dataRef.element, true)
    }
  }
}
