package app.task

import androidx.work.WorkInfo
import androidx.work.impl.WorkLauncher
import work.scheduler.TimedCallback

/** Fires when the time allowed for started work (token) is up (kind 2): the owner's launcher stops it. */
class TimeoutRunnable(val owner: TimedCallback, val kind: Int, val token: ProcessorToken?) : Runnable {
    override fun run() {
        token?.let { (owner.payload as WorkLauncher).stopWork(it, WorkInfo.STOP_REASON_TIMEOUT) }
    }
}
