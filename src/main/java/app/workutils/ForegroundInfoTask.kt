package app.workutils

import androidx.work.ListenableWorker
import app.future.SettableResult

/** Asks a worker for its foreground notification while its run is not cancelled. */
class ForegroundInfoTask(val worker: ListenableWorker) {
    val resultFuture = SettableResult<Any?>()
}
