/*
 * Tracks one route load request that expires 12 seconds after construction. cancel() sets the
 * flag, cancels the call and the timeout future, drops the result, removes itself from the owner's
 * jobs and purges the owner's executor. isValid() rechecks the flag, the owner's closed, active
 * and generation state, and the current user key and token.
 */
package app.ui4

import app.achievements.AppSupport
import app.dispatch.RouteLoadTask
import okhttp3.internal.connection.RealCall
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/** 一次路线加载请求：12 秒后到期；取消、仓库关闭或账号、代次变化后即失效。 */
class PendingRequest(
    val owner: RunHistoryRepository,
    val record: RouteRecord,
    val account: String,
    val name: String?,
    val generation: Long,
    result: RouteLoadTask?
) {
    val deadlineNanos: Long = System.nanoTime() + TimeUnit.SECONDS.toNanos(12)
    @Volatile var job: RealCall? = null
    @Volatile var timeoutTask: Future<*>? = null
    @Volatile var cancelled: Boolean = false
    @Volatile var result: RouteLoadTask? = result

    fun cancel() {
        cancelled = true
        job?.cancel()
        timeoutTask?.cancel(true)
        result = null
        owner.jobs.remove(this)
        owner.executor.purge()
    }

    fun isValid(): Boolean = !cancelled && !owner.closed && owner.active &&
        generation == owner.generation.get() && account == AppSupport.currentUserKey(owner.storage) && name == owner.storage.getToken()
}
