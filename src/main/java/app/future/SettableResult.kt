package app.future

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CompletableFuture

/** A future that is completed from outside: with a value, another future's outcome, or cancellation. */
class SettableResult<T> {
    private val future = CompletableFuture<T>()

    /** What the future holds: null while pending, the value, or a CancelledState. */
    @Volatile
    var value: Any? = null
        private set

    @Synchronized
    fun set(result: T): Boolean {
        if (value != null) return false
        value = result
        return future.complete(result)
    }

    fun setFuture(source: ListenableFuture<out T>) {
        source.addListener({
            try {
                set(source.get())
            } catch (e: Exception) {
                future.completeExceptionally(e)
            }
        }, Runnable::run)
    }

    @Synchronized
    fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        if (value != null) return false
        value = CancelledState(mayInterruptIfRunning)
        return future.cancel(mayInterruptIfRunning)
    }
}
