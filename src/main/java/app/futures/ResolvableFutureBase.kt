package app.futures

import app.executors.TaskFuture

/** Completion helpers of TaskFuture. */
object ResolvableFutureBase {
    /** Stands for a null result, so it differs from "not set yet". */
    @JvmField
    val NULL_VALUE = Any()

    @JvmField
    val atomicHelper = AtomicHelper()

    class AtomicHelper {
        fun casValue(future: TaskFuture, expect: Any?, update: Any?): Boolean = synchronized(future) {
            if (future.value !== expect) return false
            future.value = update
            true
        }
    }

    @JvmStatic
    fun complete(future: TaskFuture) {
        synchronized(future) { (future as Object).notifyAll() }
    }
}
