package app.task

import java.util.concurrent.Future

/** Runs one unit of background work: its result future, the result once known, and the finish hook. */
abstract class WorkerRunner(val resultFuture: Future<*>) {
    var result: Any? = null

    abstract fun onWorkFinished()
}
