/*
 * Forwards each value given to invokeSuspend to the downstream collector.
 */
package app.flow2

import kotlinx.coroutines.flow.FlowCollector

class EmitSuspendLambda(
    private val downstream: FlowCollector<Any?>
) {
    suspend fun invokeSuspend(value: Any?) {
        downstream.emit(value)
    }
}
