/*
 * Combines several flows into arrays of their latest values. Each flow is collected in its own
 * coroutine, and every value is sent into one shared channel tagged with its flow index. The
 * caller's loop drains the channel in batches and calls callback once every flow has produced at
 * least one value. collect returns when the last flow completes and closes the channel.
 */
package app.flow2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

class CombineFlowsCollector<T, R>(
    private val flows: Array<out Flow<T>>,
    private val transform: () -> Array<T?>,
    private val callback: suspend (FlowCollector<R>, Array<T>) -> Unit,
    private val downstream: FlowCollector<R>
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun collect(scope: CoroutineScope) {
        val arraySize = flows.size
        if (arraySize == 0) return
        val latestValues = arrayOfNulls<Any>(arraySize)
        // This identity-compared marker shows a slot with no value yet, and missingValues counts
        // such slots down to zero.
        latestValues.fill(BluetoothAction.UNINITIALIZED)
        val channel = Channel<IndexedValue<Any?>>(arraySize)
        val remainingFlows = AtomicInteger(arraySize)
        for (flowIndex in 0 until arraySize) {
            scope.launch {
                flows[flowIndex].collect { value ->
                    channel.send(IndexedValue(flowIndex, value))
                }
                if (remainingFlows.decrementAndGet() == 0) {
                    channel.close()
                }
            }
        }
        val seenEpochs = ByteArray(arraySize)
        var missingValues = arraySize
        var batchEpoch: Byte = 1
        while (true) {
            val nextResult = channel.receiveCatching()
            var item = nextResult.getOrNull() ?: return
            do {
                val changedFlowIndex = item.index
                val previousValue = latestValues[changedFlowIndex]
                latestValues[changedFlowIndex] = item.value
                if (previousValue === BluetoothAction.UNINITIALIZED) {
                    missingValues--
                }
                // A second value from the same flow in one batch overwrites its slot and ends the
                // batch. For example, if flow 0 sends 1 and then 3 before the drain, the batch is
                // combined with 3, never with 1.
                if (seenEpochs[changedFlowIndex] == batchEpoch) {
                    break
                }
                seenEpochs[changedFlowIndex] = batchEpoch
                item = channel.tryReceive().getOrNull() ?: break
            } while (true)
            if (missingValues == 0) {
                val combinedValues = transform()
                latestValues.copyInto(combinedValues as Array<Any?>)
                callback(downstream, combinedValues as Array<T>)
            }
            // Advancing the epoch lets every flow join the next batch without clearing seenEpochs.
            batchEpoch = (batchEpoch + 1).toByte()
        }
    }
}
