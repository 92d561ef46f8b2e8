package app.scheduling

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A stop check of one activity for one account: once started, verifier runs on the main thread
 * when the elapsed-realtime clock reaches dueElapsedMs.
 */
class StopScheduler(
    val activityId: Long,
    val epoch: String,
    val userId: Long,
    val dueElapsedMs: Long,
    val coordinator: Any,
    val connectivity: Any,
    val clock: Any,
    val uploadQueue: Any,
    val verifier: Runnable,
) {
    @JvmField
    val started = AtomicBoolean(false)

    fun start() {
        val delay = (dueElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        Handler(Looper.getMainLooper()).postDelayed(verifier, delay)
    }
}
