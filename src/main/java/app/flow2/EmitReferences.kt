package app.flow2

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

object EmitReferences {
    // FlowCollector.emit seen as a plain function of (collector, value, continuation).
    @Suppress("UNCHECKED_CAST")
    val emitReference =
        FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
}
