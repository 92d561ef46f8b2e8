package app.support

import app.executors.TaskFuture

/** Completes target from a callback; setException records a failure. */
class CallbackHolder(val target: TaskFuture) {
    fun setException(error: Throwable) {
        synchronized(target) {
            if (target.value == null) target.value = error
        }
    }
}
