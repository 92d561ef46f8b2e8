package app.task

import work.scheduler.TimedCallback

/** Fires when the time allowed for started work (token) is up: its pending timeout is dropped (kind 2). */
class TimeoutRunnable(val owner: TimedCallback, val kind: Int, val token: ProcessorToken?) : Runnable {
    override fun run() {
        token?.let { owner.cancelTimeout(it) }
    }
}
